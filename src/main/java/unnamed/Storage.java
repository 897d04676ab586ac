package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Keeps one text in the RMS record store of the given name.
 */
public class Storage
{

	/**
	 * Gives the text kept in the store, or "" when there is none.
	 */
	public static synchronized String load(String store)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(store, true);
			// The text always lives in record 1, the id RMS gives the first record added to a new
			// store. An empty store gives "".
			if (rs.getNumRecords() > 0)
			{
				byte[] data = rs.getRecord(1);
				if (data != null)
				{
					return new String(data, "UTF-8");
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			close(rs);
		}
		return "";
	}

	/**
	 * Replaces the text kept in the store.
	 */
	public static synchronized void save(String store, String text)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(store, true);
			byte[] data = text.getBytes("UTF-8");
			if (rs.getNumRecords() > 0)
			{
				rs.setRecord(1, data, 0, data.length);
			}
			else
			{
				rs.addRecord(data, 0, data.length);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			close(rs);
		}
	}

	/**
	 * Shared with ImageStore. It accepts null, as when openRecordStore threw, and only logs a
	 * failed close.
	 */
	static void close(RecordStore rs)
	{
		try
		{
			if (rs != null)
			{
				rs.closeRecordStore();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
