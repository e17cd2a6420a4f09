package com.evnevo.IO;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps Serializable objects in files named path + key + extension.
 */
public class SerializableObjectTools {

	protected String strPath;
	protected String strExtension;

	/** @param strPath the folder, ending with "/" */
	public SerializableObjectTools(String strPath, String strExtension) {
		this.strPath = strPath;
		this.strExtension = strExtension;
	}

	/** @throws ClassCastException when obj is not Serializable */
	public void saveObject(Object obj, String strKey) throws ClassCastException, IOException {
		Serializable objSerializable = (Serializable) obj;
		ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(strPath + strKey + strExtension)));
		try {
			oos.writeObject(objSerializable);
		} finally {
			oos.close();
		}
	}

	public Object getObject(String strKey) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(strPath + strKey + strExtension)));
		try {
			return ois.readObject();
		} finally {
			ois.close();
		}
	}

	/** As getObject, but null when the file is missing or unreadable. */
	public Object getObjectQuiet(String strKey) throws ClassNotFoundException {
		try {
			return getObject(strKey);
		} catch (IOException ex) {
			return null;
		}
	}
}
