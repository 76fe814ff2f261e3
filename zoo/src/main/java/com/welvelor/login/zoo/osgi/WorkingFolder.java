package com.welvelor.login.zoo.osgi;

import com.welvelor.login.oauth.users.Company;
import com.welvelor.login.utils.FolderUtils;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

/**
 * The company's folder under the base folder, locked while open so that two launchers do not run
 * one container.
 */
public class WorkingFolder implements AutoCloseable {

	public static final String WORKING_DIR_PROPERTY = "candata.workingDir";

	final File directory;
	final FileChannel channel;

	public WorkingFolder(Company company) throws IOException {
		directory = new File(FolderUtils.getCandataDirectory(), company.getRealm());
		directory.mkdirs();
		channel = FileChannel.open(new File(directory, "candata.lock").toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
		// tryLock returns null while another process holds the lock; the channel is closed first
		// so the failed attempt leaves no file open.
		if (channel.tryLock() == null) {
			channel.close();
			throw new IOException("The working folder is in use: " + directory.getAbsolutePath());
		}
		// Set only once the lock is held.
		System.setProperty(WORKING_DIR_PROPERTY, directory.getAbsolutePath());
	}

	public File getDirectory() {
		return directory;
	}

	@Override
	public void close() {
		try {
			// Closing the channel releases the lock taken in the constructor.
			channel.close();
		} catch (IOException e) {
			OSGiStarter.error("error unlocking " + directory + ": " + e);
		}
	}
}
