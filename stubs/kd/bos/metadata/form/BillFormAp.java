// Stand-in for the host platform: the root of a bill's layout, with its list, mobile bill and
// mobile list layouts (null where the bill has none).
package kd.bos.metadata.form;

public class BillFormAp extends FormAp {
    private FormMetadata listMeta;
    private FormMetadata mobMeta;
    private FormMetadata mobListMeta;

    public FormMetadata getListMeta() {
        return listMeta;
    }

    public void setListMeta(FormMetadata listMeta) {
        this.listMeta = listMeta;
    }

    public FormMetadata getMobMeta() {
        return mobMeta;
    }

    public void setMobMeta(FormMetadata mobMeta) {
        this.mobMeta = mobMeta;
    }

    public FormMetadata getMobListMeta() {
        return mobListMeta;
    }

    public void setMobListMeta(FormMetadata mobListMeta) {
        this.mobListMeta = mobListMeta;
    }
}
