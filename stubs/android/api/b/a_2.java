package android.api.b;

import com.wanfeng.kjysblzs.Demo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A stand-in for the engine's record store (the J2ME RecordStore style store that SmsSender uses):
 * records are numbered from 1, and each store is one file of that name in the app's private files
 * directory, written on close, so that it survives a restart of the app.
 */
public class a_2 {
	private final File file;
	private final ArrayList<byte[]> records = new ArrayList<byte[]>();

	private a_2(File file) {
		this.file = file;
	}

	/** Opens the store of this name, made empty when it does not exist yet. */
	public static a_2 a(String name) throws IOException {
		a_2 store = new a_2(new File(Demo.context.getFilesDir(), name));
		if (store.file.exists()) {
			DataInputStream in = new DataInputStream(new FileInputStream(store.file));
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				store.records.add(data);
			}
			in.close();
		}
		return store;
	}

	/** The number of records. */
	public int a() {
		return records.size();
	}

	/** Adds a record of the first len bytes of data. */
	public void a(byte[] data, int len) {
		records.add(Arrays.copyOf(data, len));
	}

	/** Replaces record id (from 1) with the first len bytes of data. */
	public void a(int id, byte[] data, int len) {
		records.set(id - 1, Arrays.copyOf(data, len));
	}

	/** Reads the first record. */
	public byte[] b() {
		return records.get(0);
	}

	/** Closes the store, writing its records to its file. */
	public void c() throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeInt(records.size());
		for (byte[] data : records) {
			out.writeInt(data.length);
			out.write(data);
		}
		out.close();
	}
}
