// Stand-in for the host platform: a share of the thread's transaction; closing the outermost one
// commits, or rolls back when it was marked.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    public void markRollback() {
        TX.markRollback();
    }

    @Override
    public void close() {
        TX.leave();
    }
}
