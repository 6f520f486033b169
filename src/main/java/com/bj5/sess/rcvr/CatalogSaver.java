/*
 * Copies each regular file directly inside a catalog folder into a destination folder under the
 * same name, reporting progress through a StatusObserving wrapper. catSave() validates both
 * folders, lists the files, then copies them one by one through saveOneFile() and writeAll(),
 * which reuse one 32 KiB buffer held by the instance.
 */
package com.bj5.sess.rcvr;

import com.bj5.core.BJExplainableException;
import com.bj5.sess.backend.BJNetThreadObserver;
import com.tornetia.syncing.StatusObserving;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A simple, single threaded, non interruptable action to save the catalog.
 */
class CatalogSaver {
	
	//############## FIELDS ##################
	private byte[] writeBuf = new byte[32*1024];
	private File saveTo;
	
	//############## CONSTRUCOTR ##################
	
	protected CatalogSaver(File saveTo)
	{
		// The destination is only checked when catSave() runs, not here.
		this.saveTo = saveTo;
	}
	
	//############## SPECIALS ##################
	
	public String toString() {
		return String.valueOf(saveTo);
	}
	
	//############## COPY METHOD ##################
	
	/**
	 * Saves the existing copied catalog somewhere else, preserving the original names.
	 */
	public void catSave(File catBaseDir,String taskname,BJNetThreadObserver observer)
			throws BJExplainableException, IOException
	{
		// The checks run before prepare(), so an invalid folder throws before any progress is
		// reported.
		StatusObserving observing = new StatusObserving(observer);
		
		if (catBaseDir == null) {
			throw RebuildingMsgs.problemWithDestination(
				"Original folder is null.");
		}
		if (catBaseDir.isDirectory() == false) {
			throw RebuildingMsgs.problemWithDestination(
				"The Original item is not a folder.");
		}
		if (saveTo == null) {
			throw RebuildingMsgs.problemWithDestination(
				"Destination is null.");
		}
		if (saveTo.isDirectory() == false) {
			throw RebuildingMsgs.problemWithDestination(
				"The Destination is not a folder.");
		}
		if (taskname == null || taskname.length() == 0) {
			taskname = "Saving";
		}
		observing.prepare(false, taskname);

		List<File> fileList = filesToCopyFromBaseDir(catBaseDir);
		Iterator<File> iter = fileList.iterator();
		int i=0;
		// Progress is reported before each copy: with 4 files the fractions are 0, 0.25, 0.5 and
		// 0.75, and complete() marks the end; an empty list sends only prepare and complete.
		for (int size = fileList.size(); iter.hasNext(); i++) {
			File itemToSave = iter.next();
			double fractionComplete = i / (double) size;
			observing.status(fractionComplete, itemToSave.getName());
			saveOneFile(itemToSave, saveTo);
		}
		observing.complete("Done saving");
	}

	private List<File> filesToCopyFromBaseDir(File catBaseDir) {
		List<File> toSave;
		toSave = new ArrayList<File>();

		// Subfolders are skipped; a null listing, as for an unreadable folder, yields an empty
		// list.
		File[] files = catBaseDir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File item = files[i];
				if (item.isFile()) { toSave.add(item); }
			}
		}
		return toSave;
	}

	private void saveOneFile(File itemToSave,File destDir) 
				throws IOException
	{
		// Nested finally blocks close the input even when opening the output fails.
		InputStream in = new FileInputStream(itemToSave);
		try {
			// A file of the same name already in destDir is overwritten.
			File outFile = new File(destDir, itemToSave.getName());
			OutputStream out = new FileOutputStream(outFile);
			try {
				writeAll(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
	private void writeAll(InputStream in, OutputStream out)
				throws IOException
	{
		byte[] buf = writeBuf;
		for (;;)
		{
			int got = in.read(buf );
			// read() returns -1 at end of stream; a read of 0 bytes just loops again.
			if (got < 0) { break; }
			out.write(buf, 0, got);
		}
	}
	
}
