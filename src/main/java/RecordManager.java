/*
 * Keeps up to five MIDP record stores named by index, opening the needed store inside each call
 * and closing it before a normal return. openStores creates any missing store, since the other
 * calls open with create set to false.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordManager {

	public static void openStores(int count) {
		if (count > 5) throw new RuntimeException( "no more than 5 record stores allowed" );
		
		// open in reverse order, index 0 last:
		
		for (int i = count - 1; i >= 0; --i) {
			// Each store is first opened without create so an existing one is kept; only a failure
			// leads to the create attempt.
			openStore( storeName( i ), false );
		}
	}

	
	private static void openStore(String name, boolean create) {
		RecordStore rs = null;
		
		try {
			rs = RecordStore.openRecordStore(name, create);
			closeStore(rs);
		} catch (RecordStoreException e) {
			closeStore(rs);
			
			// A failed create only prints its error, so the recursion stops after one retry.
			if (create) {
				e.printStackTrace();
			} else {
				// doesn't exist yet, so open again with "create" flag set to true:
				openStore(name, true);
			}
		}
	}
	
	private static String storeName(int index) {
		return "template.1p" + "_" + index;
	}

	
	public static boolean hasRecords(int index) {
		RecordStore rs = null;
		int numRecords = 0;
		
		try {
			rs = RecordStore.openRecordStore(storeName(index), false);
			numRecords = rs.getNumRecords();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} 
		
		closeStore(rs);
		
		// A missing store prints its error and leaves the count at zero, so the result is false.
		return numRecords != 0;
	}

	
	public static byte[] readRecord(int index, int recordId) {
		RecordStore rs = null;
		byte[] data = null;
		
		try {
			rs = RecordStore.openRecordStore(storeName(index), false);
			
			data = rs.getRecord(recordId);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		
		closeStore(rs);
		
		return data;
	}

	
	public static boolean writeRecord(int index, int recordId, byte[] data) {
		RecordStore rs = null;
		boolean success = false;
		
		try {
			rs = RecordStore.openRecordStore(storeName(index), false);
			
			try {
				// override existing record:
				
				int size = rs.getRecordSize(recordId);
				
				// Records may shrink or keep their size but never grow: a 40-byte record given 48
				// new bytes throws a RuntimeException.
				if (data.length > size) {
					fail("record " + recordId + " size increased from " + size + " to " + data.length, index);
				}

				rs.setRecord(recordId, data, 0, data.length);
				success = true;
			} catch (InvalidRecordIDException iride) {
				// missing record; add a new one:
				
				int id = rs.getNextRecordID();
				
				// getNextRecordID is the id the next add receives, so with next id 2, writing id 3
				// throws while writing id 2 appends.
				if (recordId > id) fail("cannot create record " + recordId + " before creating record " + id, index);
				
				rs.addRecord(data, 0, data.length);
				success = true;
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		
		try {
			// The size limit is checked after the write, so an oversized store already holds the
			// new data when this throws.
			if (rs != null && rs.getSize() > 5055) {
				fail("record store exceeds 5055 bytes", index);
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		
		closeStore(rs);
		
		return success;
	}

	
	private static void closeStore(RecordStore rs) {
		try {
			if (rs != null) rs.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}
	
	
	private static void fail(String errorMsg, int storeIndex) {
		throw new RuntimeException( errorMsg + " [" + storeIndex + "]");
	}
}
