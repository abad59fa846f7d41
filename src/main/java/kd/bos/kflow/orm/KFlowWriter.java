/*
 * Updates an existing flow inside a required transaction. It writes the header columns first and
 * then, when asked, the data column along with a full replacement of the language rows. A runtime
 * failure marks the transaction for rollback and is rethrown, so a partial save is undone.
 */
package kd.bos.kflow.orm;

import java.util.UUID;

import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * Writes a stored flow: its header and, with its data, the XML and the language rows.
 */
public class KFlowWriter {

    public void save(KFlowInstance instance, boolean withData) {
        try (TXHandle tx = TX.required("KFlowWriter_save")) {
            try {
                // This is an update only: an id with no stored row updates zero rows and aborts
                // the save.
                int updated = DB.update(KFlowReader.ROUTE, "UPDATE t_kf_instance SET FNUMBER = ?, FNAME = ?, FDESC = ?, FENABLED = ?, "
                        + "FMODIFIERID = ?, FMODIFYDATE = ? WHERE FID = ?", new Object[] {instance.getNumber(), instance.getName(),
                            instance.getDesc(), instance.isEnable() ? "1" : "0", instance.getModifier(), instance.getModifyDate(), instance.getId()});
                if (updated == 0) {
                    throw new IllegalStateException("no flow " + instance.getId());
                }
                if (withData) {
                    saveData(instance);
                }
            } catch (RuntimeException e) {
                // Marks rollback before try-with-resources closes the handle, then rethrows the
                // same exception.
                tx.markRollback();
                throw e;
            }
        }
    }

    private void saveData(KFlowInstance instance) {
        // FDATA is written only here, so a save without data leaves the stored data unchanged.
        DB.update(KFlowReader.ROUTE, "UPDATE t_kf_instance SET FDATA = ? WHERE FID = ?", new Object[] {instance.getData(), instance.getId()});
        // Language rows are deleted and reinserted rather than merged. Each insert gets a new
        // random FPKID, so row keys change on every data save.
        DB.update(KFlowReader.ROUTE, "DELETE FROM t_kf_instance_l WHERE FID = ?", new Object[] {instance.getId()});
        for (KFlowInstanceL locale : instance.getLocaleCollection()) {
            DB.update(KFlowReader.ROUTE, "INSERT INTO t_kf_instance_l (FPKID, FID, FLOCALEID, FNAME, FDESC, FDATA) VALUES (?, ?, ?, ?, ?, ?)",
                    new Object[] {UUID.randomUUID().toString(), instance.getId(), locale.getLocaleId(), locale.getName(),
                        locale.getDesc(), locale.getData()});
        }
    }
}
