package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Keeps pictures as records of an RMS record store, one record a picture.
 */
public class ImageStore
{

	/**
	 * Stores the bytes and gives their record id, or -1 when they could not be stored.
	 */
	public static synchronized int save(String store, byte[] bytes)
	{
		RecordStore rs = null;
		try
		{
			// Opening with create true gives a missing store empty, so load then fails and returns
			// null. Each call closes the store in finally, and synchronized keeps these open and
			// close pairs from interleaving.
			rs = RecordStore.openRecordStore(store, true);
			return rs.addRecord(bytes, 0, bytes.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return -1;
		}
		finally
		{
			Storage.close(rs);
		}
	}

	public static synchronized byte[] load(String store, int id)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(store, true);
			return rs.getRecord(id);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			Storage.close(rs);
		}
	}

	public static synchronized void delete(String store, int id)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(store, true);
			rs.deleteRecord(id);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			Storage.close(rs);
		}
	}
}
