/*
 * Packs a directory tree into one zip file: zipFolderToFile opens the output stream and hands it
 * to the recursive addFolder, which walks the tree depth first and streams each regular file into
 * its own entry. The stream is the only shared state, and it is closed once, in the finally, after
 * the whole walk.
 */
package de.mirorix.saveoffline;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FolderZipper
{
	/**
	 * Writes all files below folderToZip into zipFile; entry names are the paths relative to
	 * folderToZip, e.g. "images/123.jpg". Failures are only logged.
	 */
	public static void zipFolderToFile(File zipFile, File folderToZip)
	{
		ZipOutputStream zos = null;
		try
		{
			zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
			// The empty prefix keeps the top folder's own name out of every entry name.
			addFolder(zos, folderToZip, "");
		}
		catch(IOException e)
		{
			Log.e("FolderZipper", "Error zipping '" + folderToZip + "' to '" + zipFile + "': " + e);
		}
		finally
		{
			if(zos != null)
			{
				try
				{
					zos.close();
				}
				catch(IOException e)
				{
					Log.e("FolderZipper", "Error closing '" + zipFile + "': " + e);
				}
			}
		}
	}

	private static void addFolder(ZipOutputStream zos, File folder, String prefix) throws IOException
	{
		File[] children = folder.listFiles();
		// listFiles returns null for a non-directory or on an I/O error, so such a folder adds
		// nothing.
		if(children == null)
			return;

		byte[] buffer = new byte[8192];
		for(File c : children)
		{
			String name = prefix + c.getName();
			if(c.isDirectory())
			{
				// Directories get no entry of their own, so an empty subfolder leaves no trace in
				// the zip; the trailing slash builds names like images/123.jpg.
				addFolder(zos, c, name + "/");
			}
			else
			{
				// An IOException on any file ends the whole walk, and the entries written so far
				// stay in the zip.
				zos.putNextEntry(new ZipEntry(name));
				InputStream in = new BufferedInputStream(new FileInputStream(c));
				try
				{
					int read;
					while((read = in.read(buffer)) != -1)
						zos.write(buffer, 0, read);
				}
				finally
				{
					in.close();
				}
				zos.closeEntry();
			}
		}
	}
}
