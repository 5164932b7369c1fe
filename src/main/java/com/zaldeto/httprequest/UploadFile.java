package com.zaldeto.httprequest;

import java.io.File;

/**
 * 上传文件
 */
public class UploadFile {

	private String mName;
	private File mFile;

	/**
	 * 行上传文件
	 *
	 * @param name
	 *            Name
	 * @param file
	 *            file for uploading. It won't be null
	 */
	public UploadFile(String name, File file) {
		// A null file is rejected. The name is not checked and may be null.
		if (file == null)
			throw new IllegalArgumentException("file cannot be null");
		mName = name;
		mFile = file;
	}

	/**
	 * 行上传文件
	 *
	 * @param formName
	 *            Name
	 * @param filePath
	 *            Full name of file for uploading 磁盘上要求上传文件的绝对路径
	 *            This file must be an existing local file
	 */
	public UploadFile(String formName, String filePath) {
		if (filePath == null)
			throw new IllegalArgumentException("filePath cannot be null");

		mName = formName;

		final File f = new File(filePath);
		// The path must name an existing regular file. A directory or a missing path throws.
		if (!f.exists() || !f.isFile())
			throw new IllegalArgumentException("file not found: " + filePath);

		mFile = f;
	}
	public String getName() {
		return mName;
	}

	public File getFile() {
		return mFile;
	}
}
