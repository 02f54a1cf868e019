package de.mirorix.saveoffline;

import java.io.File;

public class FolderDeleter
{
	/**
	 * Deletes the folder and everything in it. Returns true only if all of it is removed, and
	 * stops at the first failure, leaving the rest. Returns false for null or when listFiles
	 * returns null.
	 */
	public static boolean deleteFolder(File pFolder)
	{
		boolean result = false;
		// check if contraints of method are fulfilled
		if(pFolder != null)
		{
			// collect all files in the directory
			File[] children = pFolder.listFiles();

			// check if contraints of method are fulfilled
			if(children != null)
			{
				// try to delete all files of pFolder
				for(File c : children)
				{
					// if deleteFolder of a file was not successfull
					if(c.isDirectory() ? !deleteFolder(c) : !c.delete())
					{
						return result;
					}
				}
				// try to delete pFolder
				return pFolder.delete();
			}
		}
		return result;
	}

	/**
	 * Deletes files whose name contains none of the patterns and keeps matching entries with all
	 * their content. Non-matching folders are emptied the same way but not removed. Delete
	 * failures are ignored.
	 */
	public static void deleteFolderContentExceptPattern(File pFolder, String... pattern)
	{
		// check if contraints of method are fulfilled
		if(pFolder != null)
		{
			// collect all files in the directory
			File[] children = pFolder.listFiles();

			// check if contraints of method are fulfilled
			if(children != null)
			{
				// try to delete all files of pFolder
				for(File c : children)
				{
					boolean containsPattern = false;
					
					// if name of file c contains a pattern string we don't want
					// to delete the file
					for(int i = 0; i < pattern.length; i++)
					{
						// files content shall not be deleted
						if(c.getName().contains(pattern[i]))
						{
							containsPattern = true;
							break;
						}
					}
					if(!containsPattern)
					{
						if(c.isDirectory())
						{
							deleteFolderContentExceptPattern(c, pattern);
						}
						else
						{
							c.delete();
						}
					}
				}
			}
		}
	}
}
