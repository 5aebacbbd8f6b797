/*
 * Keeps a single user name in the record store "acc". save replaces the most recently added record
 * with one holding the name as a UTF string, and load reads that same record back. Both open the
 * store, creating it if absent, and close it in a finally block. userName is shared by both and
 * holds the last value saved or loaded.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class AccountStore {

    RecordStore store = null;
    String userName;

    public void save(String u) {
        userName = u;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(out);

        try {
            /* Открываем RecordStore */
            store = RecordStore.openRecordStore("acc", true);

            /* Удаляем старые данные из RecordStore, если такие имеются */
            if (store.getNumRecords() > 0) {
                // getNextRecordID() - 1 is the last id handed out, so after records 1 and 2 the
                // next id is 3 and record 2 is removed; only one record goes per call.
                store.deleteRecord(store.getNextRecordID() - 1);
            }
            /* Записываем данные в выходной поток */
            dout.writeUTF(userName);

            /* Сохраняем выходной поток в RecordStore */
            byte[] b = out.toByteArray();
            store.addRecord(b, 0, b.length);
        } catch (Exception ex) {
            // Any failure in opening, deleting, writing or adding is printed and swallowed, and
            // userName already holds u by then.
            ex.printStackTrace();
        } finally {
            try {
                store.closeRecordStore();
                dout.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public String load() {
        try {
            /* Открываем RecordStore */
            store = RecordStore.openRecordStore("acc", true);

            /* Загружаем данные из RecordStore в поток ввода */
            if (store.getNumRecords() > 0) {
                try {
                    // Reads the record with the last id handed out, which is the one save adds. If
                    // that id no longer exists the exception is ignored and userName keeps its
                    // earlier value.
                    byte[] b = store.getRecord(store.getNextRecordID() - 1);
                    userName = new DataInputStream(new ByteArrayInputStream(b)).readUTF();
                } catch (InvalidRecordIDException ex1) {
                }
            } else {
                // An empty store yields the empty string, not null.
                userName = "";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // If opening or reading fails, the earlier userName is returned; that is null when nothing
        // was saved or loaded before on this instance.
        return userName;
    }
}
