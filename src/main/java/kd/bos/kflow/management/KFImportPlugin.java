/*
 * Imports K-flow patch packages: uploaded zip files are tracked in the page cache, and on confirm
 * each zip is opened twice. The first pass only checks that it has any entry; the second reads
 * `.sql` entries as UTF-8 text and copies `.xml` entries to temp files. All SQL scripts of a
 * package run on the "sys" route before its XML files go to PreInsDataScriptWriter, and the first
 * failure ends that package. upload and remove keep the "urlarr" JSON array that confirmToInstall
 * reads, and failures are serialized into "errorInfos" for confirmCallBack to show in an error
 * form.
 */
package kd.bos.kflow.management;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.bind.JAXBException;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.sqlscript.PreInsDataScriptWriter;
import kd.bos.util.ExceptionUtils;

/**
 * K流导入界面
 */
public class KFImportPlugin extends AbstractFormPlugin implements UploadListener {

	private static final Log		log			= LogFactory.getLog(KFImportPlugin.class);

	/**
	 * Page cache key of a JSON array of single-key objects mapping an uploaded file name to its
	 * url; upload and remove write it, confirmToInstall reads it.
	 */
	private static final String		URLARR		= "urlarr";

	//国际化语言文件名
	private static final String		BOS_KFLOW_PLUGIN		= "bos-kflow-plugin";

	private static final String		TABLE_NAME	= "t_kf_instance";

	/**
	 * 20 MiB, i.e. 20,971,520 bytes: the buffer readFileContent allocates per `.sql` entry, so a
	 * script must fit in it; a longer one throws inside the reading try and fails the package.
	 */
	private static final long		LIMIT_SIZE	= (1024 * 1024 * 20);

	//记录用户上传的所有补丁文件的名称
	private final Set<String>				patchNameSet = new HashSet<>();
	//记录补丁文件下所有的元数据补丁名称
	private final Map<String, Set<String>>	zipFileMap = new HashMap<>();

	/**
	 * Wires the "confirm" button to click and this plugin to the "attachmentpanelap" panel, so
	 * upload and remove receive its events.
	 */
	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners("confirm");
		AttachmentPanel attachmentPanel = getView().getControl("attachmentpanelap");
		attachmentPanel.addUploadListener(this);

	}

	@Override
	public void click(EventObject evt) {

		// The key is lowercased, so the match against "confirm" ignores case.
		String key = ((Control) evt.getSource()).getKey().toLowerCase();
		switch (key) {
		case "confirm":
			this.confirmToInstall();
			break;
		default:
			break;
		}

	}

	/**
	 * Checks that something was uploaded and nothing is still uploading, then imports the packages
	 * in cached order. Only packages whose result code is FAIL are counted, e.g. 3 packages with 1
	 * failure report 3 total, 2 success, 1 failure.
	 */
	private void confirmToInstall() {

		if(this.hasNoAttachment()){
			this.getView().showTipNotification(ResManager.loadKDString("请先上传附件。", "KFImportPlugin_0", BOS_KFLOW_PLUGIN));
			return;
		}

		if(this.hasAttachmentUploading()){
			this.getView().showTipNotification(ResManager.loadKDString("附件上传中，请稍后再试。", "KFImportPlugin_1", BOS_KFLOW_PLUGIN));
			return;
		}

		JSONObject result = new JSONObject();

		JSONArray urlArr = JSONArray.parseArray(this.getPageCache().get(URLARR));

		Map<String, KFImportResultInfo> errorInfos = new HashMap<>();

		// 失败补丁包的个数
		int errorSize = 0;

		for (Object obj : urlArr) {

			// Each element has one key, the uploaded file name, whose value is the temp file url,
			// as built by upload.
			JSONObject patchUrlObj = (JSONObject)obj;
			//补丁包名称
			String patchName = patchUrlObj.keySet().stream().findFirst().get();
			String patchUrl = patchUrlObj.getString(patchName);

			setInfoLog(String.format("开始读取补丁包 %s 的文件内容", patchName));

			KFImportResultInfo resultInfo = this.getImportFileContent(patchName, patchUrl);

			if (StringUtils.equalsIgnoreCase(resultInfo.getResult(), KFImportResultEnum.FAIL.getCode())) {
				errorSize++;
				errorInfos.put(patchName, resultInfo);
			}

		}

		// Stored even when the map is empty, so confirmCallBack can read the failures after the
		// dialog closes; keys are package names.
		this.getView().getPageCache().put("errorInfos", SerializationUtils.toJsonString(errorInfos));


		//返回提示结果信息
		if (errorSize > 0) {

			Map<Integer, String> btnNameMaps = new HashMap<>();
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("我知道了", "KFImportPlugin_8", BOS_KFLOW_PLUGIN));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(),ResManager.loadKDString("查看详情", "KFImportPlugin_9", BOS_KFLOW_PLUGIN));

			this.getView().showConfirm(ResManager.loadKDString("导入详情", "KFImportPlugin_10", BOS_KFLOW_PLUGIN),
					String.format(ResManager.loadKDString("共导入%1$s个文件，成功：%2$s个，失败：%3$s个。", "KFImportPlugin_11", BOS_KFLOW_PLUGIN), urlArr.size(), (urlArr.size() - errorSize), errorSize), MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener("KFlowImport", this), btnNameMaps);

			result.put("success", false);

		} else {

			// With no failures the parent receives {"success": true} and this form closes.
			result.put("success", true);

			try {
				this.getView().returnDataToParent(result);
				this.getView().close();

			} catch (Exception e) {
				throw new RuntimeException(e);
			}

		}

	}

	/**
	 * 判断附件是否为空
	 */
	private boolean hasNoAttachment() {
		// An empty attachment list means nothing was uploaded.
		AttachmentPanel panel = getView().getControl("attachmentpanelap");
		List<Map<String, Object>> attachmentData = panel.getAttachmentData();
		return attachmentData.isEmpty();
	}

	/**
	 * 是否有附件上传中
	 *
	 * @return true表示有附件正在上传，false表示没有附件在上传
	 */
	private boolean hasAttachmentUploading() {
		IPageCache cache = getView().getService(IPageCache.class);
		// A non-blank value under "UploadingAtt" plus this page id is taken as an upload still in
		// progress.
		String uploadingAttJson = cache.get("UploadingAtt" + this.getView().getPageId());
		return StringUtils.isNotBlank(uploadingAttJson);
	}

	/**
	 * 读取上传的补丁文件内容并导入
	 *
	 * @param patchName 补丁包名称
	 * @param fileUrl 文件url地址
	 * @return 导入结果
	 */
	private KFImportResultInfo getImportFileContent(String patchName, String fileUrl) {

		// Imports one package in order: check, read, run SQL, load XML. Every failure returns
		// early with messages added, and temp files written so far are deleted on every early
		// return before the XML stage.
		KFImportResultInfo resultInfo = new KFImportResultInfo(patchName);

		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();

		//第一次解压补丁文件,判断是否存在可部署的文件
		try (InputStream inputStream = cache.getInputStream(fileUrl);
				ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {

			// First pass: a zip with no entries at all has nothing to deploy.
			if (zipInputStream.getNextEntry() == null) {

				String errMsg = String.format(ResManager.loadKDString("补丁文件：%s有误，没有任何可部署的文件，请检查后重新上传。", "KFImportPlugin_3", BOS_KFLOW_PLUGIN), patchName);

				resultInfo.setFileName(patchName);
				resultInfo.addErrorMsg(errMsg);

				setErrorLog(errMsg);

				return resultInfo;
			}

		} catch (Exception e) {
			// Any failure opening or reading the zip is reported as its stack trace text.
			String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
			resultInfo.addErrorMsg(errMsg);

			setErrorLog(errMsg);

			return resultInfo;
		}

		//记录上传的补丁文件的名称
		patchNameSet.add(patchName);

		//记录上传的补丁文件里包含的补丁
		Set<String> zipSet = new HashSet<>();
		zipFileMap.put(patchName, zipSet);

		// Keyed by entry name in a HashMap, so scripts run in hash order, not zip order.
		Map<String, String>	sqls	= new HashMap<>();
		//为xml文件创建临时文件
		Map<String, File>	files	= new HashMap<>();

		//第二次解压补丁文件，将补丁文件中的内容读取出来
		try (InputStream inStream = cache.getInputStream(fileUrl);
				ZipInputStream zipInputStream = new ZipInputStream(inStream)) {

			ZipEntry zipEntry;

			while( (zipEntry = zipInputStream.getNextEntry()) != null){
				//解析文件内容
				if(!zipEntry.isDirectory()) {

					String zipEntryFileName = zipEntry.getName();
					// Only changes the name where the platform separator is not "/".
					zipEntryFileName = zipEntryFileName.replace(File.separator, "/");
					//全限定文件名
					String fileName = String.format("%1$s.%2$s", patchName, zipEntryFileName);
					//补丁包中的每个独立的补丁文件
					zipSet.add(zipEntryFileName);

					setInfoLog(String.format("开始读取补丁 %1$s 中文件 %2$s 的内容", patchName, zipEntryFileName));

					// Entries ending in neither `.sql` nor `.xml` are listed in zipSet but
					// otherwise ignored.
					if( zipEntryFileName.endsWith(".sql")) {

						// The zip stream's read returns -1 at the end of the current entry, so
						// this reads exactly one entry.
						String insertSql = readFileContent(zipInputStream);

						// An empty script fails the whole package and sets FAIL explicitly.
						if (insertSql.isEmpty()) {

							resultInfo.setFileName(fileName);
							resultInfo.setResult(KFImportResultEnum.FAIL.getCode());
							resultInfo.addErrorMsg(String.format(ResManager.loadKDString("导入失败，检测“%1$s”文件内容为空或不合法。", "KFImportPlugin_5", BOS_KFLOW_PLUGIN), zipEntryFileName));

							setInfoLog(String.format("文件：%s 内容为空。", zipEntryFileName));

							files.values().forEach(File::delete);
							return resultInfo;
						}

						sqls.put(zipEntryFileName, insertSql);

					} else if(zipEntryFileName.endsWith(".xml")){

						File temp = null;

						try {
							String fullFileName = System.getProperty("java.io.tmpdir") + File.separator + "temp";
							temp = File.createTempFile(fullFileName, ".zip");
							try (OutputStream fos = Files.newOutputStream(temp.toPath());) {
								byte[] buffer = new byte[1024];
								int bytesRead;
								// Copies the current entry in 1 KiB chunks until it ends.
								while ((bytesRead = zipInputStream.read(buffer)) != -1) {
									fos.write(buffer, 0, bytesRead);
								}
								// Registered only after the copy finished, so a failed copy never
								// reaches the XML stage.
								files.put(zipEntryFileName, temp);
							}
						} catch (Exception ex) {
							String errMsg = ExceptionUtils.getExceptionStackTraceMessage(ex);
							resultInfo.setFileName(fileName);
							resultInfo.addErrorMsg(errMsg);

							setErrorLog(errMsg);

							files.values().forEach(File::delete);
							return resultInfo;
						}

					}

				}

			}

			setInfoLog(String.format("共读取到补丁包 %1$s 目录下的 %2$s 个文件，包含：%3$s。", patchName, zipSet.size(), zipSet));

		} catch (Exception e) {
			// Covers errors from the whole second pass, including an oversized script in
			// readFileContent.
			String errMsg = String.format(ResManager.loadKDString("补丁包：%1$s读取失败，详情如下：%2$s。", "KFImportPlugin_4", BOS_KFLOW_PLUGIN), patchName, ExceptionUtils.getExceptionStackTraceMessage(e));

			setErrorLog(errMsg);

			resultInfo.setFileName(patchName);
			resultInfo.addErrorMsg(errMsg);

			files.values().forEach(File::delete);
			return resultInfo;
		}

		// A package with only `.xml` entries is rejected, because XML is loaded only after SQL
		// ran.
		if (CollectionUtils.isEmpty(sqls)) {

			String errMsg = String.format(ResManager.loadKDString("补丁文件：%s有误，没有任何可部署的文件，请检查后重新上传。", "KFImportPlugin_3", BOS_KFLOW_PLUGIN), patchName);

			resultInfo.setFileName(patchName);
			resultInfo.addErrorMsg(errMsg);

			files.values().forEach(File::delete);
			return resultInfo;
		}

		// Each script runs separately; the first that throws ends the package, skipping later
		// scripts and all XML files.
		for(Map.Entry<String, String> sql : sqls.entrySet()) {

			DBRoute dbRoute = DBRoute.of("sys");

			try {

				boolean isSuccess = DB.execute(dbRoute, sql.getValue());

				if(isSuccess) {
					setInfoLog(String.format("sql文件:%s 执行成功。", sql.getKey()));
				}

			} catch (Exception e) {

				setInfoLog(String.format("sql文件：%1$s 执行失败。详情：%2$s", sql.getKey(), e.getMessage()));

				resultInfo.setFileName(sql.getKey());

				String errorMsg;

				//所导入的K流编码已存在，提示用户修改后重试
				if(e.getMessage().contains(" duplicate key value violates unique constraint ")) {
					errorMsg = String.format(ResManager.loadKDString("所导入的K流编码已存在，请修改后重试。", "KFImportPlugin_12", BOS_KFLOW_PLUGIN), sql.getKey());
				} else {
					errorMsg = String.format(ResManager.loadKDString("sql文件：%1$s执行失败。详情：%2$s。", "KFImportPlugin_6", BOS_KFLOW_PLUGIN), sql.getKey(), e.getMessage());
				}

				resultInfo.addErrorMsg(errorMsg);

				files.values().forEach(File::delete);
				return resultInfo;
			}

		}

		// Reached only when every script executed without throwing.
		for (Map.Entry<String, File> fileEntry : files.entrySet()) {

			File file = fileEntry.getValue();

			try (FileInputStream fileInputStream = new FileInputStream(file);) {
				PreInsDataScriptWriter preInsDataScriptWriter = new PreInsDataScriptWriter();
				preInsDataScriptWriter.insertPreInsData(fileInputStream);
				// Deleted right after a successful load; the finally below covers the failure
				// path.
				boolean deleted = file.delete();
				setInfoLog(String.format("delete file =========status:%s", deleted));
			} catch ( JAXBException | IOException e) {

				setInfoLog(String.format("导入失败，内容非法：%s", e.getMessage()));

				resultInfo.setFileName(fileEntry.getKey());

				resultInfo.addErrorMsg(String.format(ResManager.loadKDString("导入失败，内容不合法：%s。", "KFImportPlugin_7", BOS_KFLOW_PLUGIN), e.getMessage()));

				return resultInfo;

			} finally {
				// Deletes the file if it still exists, whether loading succeeded or threw.
				if (file.exists()) {
					boolean deleted = file.delete();
					setInfoLog(String.format("delete file =========status:%s", deleted));
				}
			}

		}

		setInfoLog(String.format("记录用户上传的所有补丁文件的名称：%1$s。记录补丁文件下所有的元数据补丁包的名称：%2$s", patchNameSet, zipFileMap));

		// The only place SUCCESS is set, after all scripts and XML files went through.
		resultInfo.setResult(KFImportResultEnum.SUCCESS.getCode());

		setInfoLog("导入成功。");

		return resultInfo;
	}

	/**
	 * Reads the current zip entry byte by byte into a LIMIT_SIZE buffer and decodes the first len
	 * bytes as UTF-8; e.g. a 3-byte entry still allocates 20 MiB and yields a 3-character string.
	 */
	public static String readFileContent(ZipInputStream zipIn) throws IOException {
		int readByte = -1;
		int len = 0;
		byte[] buff = new byte[(int) LIMIT_SIZE];
		while ((readByte = zipIn.read()) != -1) {
			buff[len] = (byte) readByte;
			len++;
		}
		return new String(buff, 0, len, StandardCharsets.UTF_8);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {

		String callBackId = evt.getCallBackId();
		// Only "view details" (Yes) on the import dialog opens the error form; any other result
		// closes this view.
		if("KFlowImport".equals(callBackId) && MessageBoxResult.Yes.equals(evt.getResult())) {
			String errorInfos = this.getView().getPageCache().get("errorInfos");

			// 判断是否有错误信息
			if (!errorInfos.isEmpty()) {
				final FormShowParameter parameter = new FormShowParameter();
				parameter.setFormId("kf_importerrorinfo");
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				Map<String, Object> custom = new HashMap<>();
				custom.put("errorInfo", errorInfos);
				parameter.setCustomParams(custom);

				// closedCallBack closes this form once the error form is closed.
				final CloseCallBack callBack = new CloseCallBack(this, "ImportErrorInfos");
				parameter.setCloseCallBack(callBack);
				this.getView().showForm(parameter);
			}

		} else {
			this.getView().close();
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {

		String actionId = evt.getActionId();

		if("ImportErrorInfos".equals(actionId)) {
			this.getView().close();
		}

	}

	/**
	 * A null event or url list is reported as a file server configuration problem. Otherwise each
	 * uploaded file becomes one {name: url} object in "urlarr".
	 */
	@Override
	public void upload(UploadEvent event) {
		if (event == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("文件上传失败，请确认文件服务器的zk配置是否正确。", "KFImportPlugin_2", BOS_KFLOW_PLUGIN));
			return;
		}
		Object[] urls = event.getUrls();
		if (urls == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("文件上传失败，请确认文件服务器的zk配置是否正确。", "KFImportPlugin_2", BOS_KFLOW_PLUGIN));
			return;
		}
		for (int n = 0; n < urls.length; n++) {
			JSONArray jsonArr;
			JSONObject jsonObj;
			Map<?, ?> urlMsg = (Map<?, ?>)urls[n];
			String urlName = (String)urlMsg.get("name");
			String url = (String)urlMsg.get("url");
			jsonArr = new JSONArray();
			jsonObj = new JSONObject();
			jsonObj.put(urlName, url);
			jsonArr.add(jsonObj);

			// 去重
			JSONArray urlArr = JSONArray.parseArray(this.getPageCache().get(URLARR));
			if (urlArr != null && urlArr.size() > 0) {
				for (int i = 0; i < urlArr.size(); i++) {
					JSONObject cachedUrlObj = (JSONObject)urlArr.get(i);
					if (cachedUrlObj.containsKey(urlName)) {
						urlArr.remove(cachedUrlObj);
					}
				}
				// 重新添加+替换
				urlArr.addAll(jsonArr);
				this.getPageCache().put(URLARR, urlArr.toJSONString());
			} else {
				// With no cached array yet, the new single-element array becomes the cache value.
				this.getPageCache().put(URLARR, jsonArr.toJSONString());
			}
		}

	}

	@Override
	public void remove(UploadEvent event) {
		// Only the first url of the event is used; its name selects which cached objects are
		// dropped.
		Map<?, ?> urlMsg = (Map<?, ?>)event.getUrls()[0];
		String urlName = (String)urlMsg.get("name");
		JSONArray urlArr = JSONArray.parseArray(this.getPageCache().get(URLARR));
		if (urlArr != null && urlArr.size() > 0) {
			for (int i = 0; i < urlArr.size(); i++) {
				JSONObject cachedUrlObj = (JSONObject)urlArr.get(i);
				if (cachedUrlObj.containsKey(urlName)) {
					urlArr.remove(cachedUrlObj);
				}
			}
			this.getPageCache().put(URLARR, urlArr.toJSONString());
		}
	}

	private static void setInfoLog(String mes) {
		log.info(mes);
	}

	private static void setErrorLog(String mes) {
		log.error(mes);
	}

}
