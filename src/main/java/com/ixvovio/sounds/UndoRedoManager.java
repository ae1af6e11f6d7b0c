/*
 * Keeps an undo stack and a redo stack of UndoRedoData entries, each holding blocks, draw data and
 * a file path, or metadata only. Undo and Redo pop the newest entry from one stack and push the
 * caller's current state onto the other, so the caller can swap back. A reference count per file
 * path decides when clearing a stack may delete a file from disk; deleteUnusedFile always skips
 * the start file and the current file. Moving files to a new temp directory is a call sequence:
 * prepareSetTempDir, then copyToTempDir, then deleteFromOldTempDir to commit or
 * deleteFromNewTempDir to roll back. mEnabled gates most operations, and disabling clears both
 * stacks.
 */
package com.ixvovio.sounds;

import android.util.Log;

import com.ixvovio.ProgressListener;
import com.ixvovio.helper.Helper;
import com.ixvovio.metadata.Metadata;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;

public class UndoRedoManager {
	
	/**
	 * Newest entry is at the end; Undo, UndoWithoutRedo and getLastUndoName all work on the last
	 * element.
	 */
	private ArrayList<UndoRedoData> mUndoDataList = new ArrayList<>();
	private ArrayList<UndoRedoData> mRedoDataList = new ArrayList<>();
	private String mCurFileName;
	/**
	 * Path given to the constructor, or "" when it was null; deleteUnusedFile never deletes this
	 * path.
	 */
	private String mUnchendFileName;
	/**
	 * Set only by applyUndo while disabled and cleared by setFileSaved; isChanged also treats any
	 * undo entry as a change.
	 */
	private boolean mChanged;
	private boolean mEnabled;
	// number of undo/redo entries that refer to each file
	private HashMap<String,Integer> mFileNames = new HashMap<String,Integer>();
	
	/**
	 * Filled by prepareSetTempDir: maps each old path to its new path and to every entry that
	 * references it, so all of those entries can be renamed together.
	 */
	private HashMap<String,MoveData> filesToMove;
	/**
	 * Reverse map from new path to old path, which deleteFromNewTempDir uses to point entries back
	 * at their old files.
	 */
	private HashMap<String,String> filesMoved;
	
	class MoveData{
		public MoveData(String newFileName,ArrayList<UndoRedoData> dataList)
		{
			this.newFileName = newFileName;
			this.dataList = dataList;
		}
		public void addData(UndoRedoData data)
		{
			dataList.add(data);
		}
		private String newFileName;
		private ArrayList<UndoRedoData> dataList;
		
	}
	
	public UndoRedoManager(File startFile)
	{
		if (startFile != null)
			mUnchendFileName = startFile.getAbsolutePath();
		else
			mUnchendFileName = "";
	}
	
	/**
	 * For example, two entries that reference the same path give it a count of 2.
	 */
	private void addFileName(String fileName)
	{
		if (mFileNames.containsKey(fileName))
			mFileNames.put(fileName, mFileNames.get(fileName)+1);
		else
			mFileNames.put(fileName, 1);
	}
	
	private void addRedo(Blocks blocks, DrawData drawData, String operationName, String fileName, boolean isScreenReset, boolean isAudioReset)
	{
		if (!mEnabled)
			return;
		UndoRedoData data = new UndoRedoData(blocks,drawData, operationName, fileName,isScreenReset,isAudioReset);
		mRedoDataList.add(data);
		addFileName(fileName);
	}
	
	private void addRedo(String operationName, Metadata metadata)
	{
		if (!mEnabled)
			return;
		UndoRedoData data = new UndoRedoData( operationName, metadata);
		mRedoDataList.add(data);
	}
	
	/**
	 * Drops the whole count at once, unlike removeFileName, which decrements it by one.
	 */
	private void clearFileName(String fileName)
	{
		if (mFileNames.containsKey(fileName))
		{
			mFileNames.remove(fileName);
		}
	}
	
	/**
	 * Each entry's file goes through deleteUnusedFile, so a file still shared with another entry
	 * only loses one reference.
	 */
	private void clearRedo() {
		for (UndoRedoData data:mRedoDataList)
		{
		   String fileName = data.getFileName();
		   if (fileName != null)
			     deleteUnusedFile(fileName);
		}
		mRedoDataList.clear();
	}
	
	private void clearUndo() {
		for (UndoRedoData data:mUndoDataList)
		{
		   String fileName = data.getFileName();
		   if (fileName != null)
			     deleteUnusedFile(fileName);
		}
		mUndoDataList.clear();
	}
 
	/**
	 * With a count of 2 the count drops to 1 and the file stays; with a count of 1, or no count at
	 * all, the count is removed and the file is deleted.
	 */
	private void deleteUnusedFile(String fileName)
	{
		if (fileName.equals(mUnchendFileName) || fileName.equals(mCurFileName))
			return;
		
		if (mFileNames.containsKey(fileName) && mFileNames.get(fileName) > 1)
		{
			removeFileName(fileName);
		}
		else
		{
			clearFileName(fileName);
			
			Log.i("UndoRedo", "delete file = "+fileName);
		
			
			new File(fileName).delete();

		}
	}
	
	/**
	 * countedFiles is shared across calls, so a file referenced from both stacks adds its length
	 * only once.
	 */
	private long getSizeOfFiles(ArrayList<UndoRedoData> mDataList,HashSet<String> countedFiles)
	{	
		long size = 0;
		
		for (UndoRedoData data:mDataList)
		{	
			String fileName = data.getFileName();
			
			if (fileName == null || countedFiles.contains(fileName))
				continue;
			
			size += new File(fileName).length();
			
			countedFiles.add(fileName);
		}
		
		return size;
	}
	
	/**
	 * The new path comes from a String.replace of oldRootDir, which replaces every occurrence in
	 * the path. Only the first entry for a file adds its length; later entries join the same
	 * MoveData so they are renamed too.
	 */
	private long prepareMoveFiles(String oldRootDir,String newDirRoot,ArrayList<UndoRedoData> mDataList,HashMap<String,MoveData> filesToMove)
	{
		 String fileName;
		 long sizeToCopy = 0;
		 String newFileName;
		 for (UndoRedoData data:mDataList)
		  {
		    fileName = data.getFileName();
		    if (fileName == null)
		    	continue;
		    newFileName = fileName.replace(oldRootDir, newDirRoot);
			// A file outside the old temp dir (the opened file itself) stays where it is.
			if (newFileName.equals(fileName))
				continue;
			if (!filesToMove.containsKey(fileName))
			{
				sizeToCopy += new File(fileName).length();
				ArrayList<UndoRedoData> dataList = new ArrayList<UndoRedoData>();
				dataList.add(data);
				filesToMove.put(fileName, new MoveData(newFileName,dataList));
				
				this.filesMoved.put(newFileName, fileName);
			}
			else
			{
				filesToMove.get(fileName).addData(data);
			}
		  }
		return sizeToCopy;
	}
	
	private void removeFileName(String fileName)
	{
		if (mFileNames.containsKey(fileName))
		{
			if (mFileNames.get(fileName) > 1)
			{
				mFileNames.put(fileName,mFileNames.get(fileName)-1);
			}
			else
			{
				mFileNames.remove(fileName);
			}	
		}
			
	}
	
	public int GetRedoSize()
	{
		return mRedoDataList.size();
	}
	
	public int GetUndoSize()
	{
		return mUndoDataList.size();
	}
	
	/**
	 * The popped redo entry is replaced by an undo entry built from the caller's current state.
	 * Setting mCurFileName protects that file from deletion, and removeFileName drops the
	 * reference the redo stack held. Metadata-only entries carry no file, so no count changes.
	 */
	public UndoRedoData Redo(Blocks blocks, DrawData drawData, String operationName,Metadata metadata) {
		
		if (!mEnabled)
			return null;
		
		if (GetRedoSize() == 0)
			return null;
		UndoRedoData redoData = mRedoDataList.remove(mRedoDataList.size()-1);
		if (!redoData.isNewMetadata())
		{
			addUndo(blocks, drawData, redoData.getOperationName(),operationName, redoData.isScreenReset(), redoData.isAudioReset());
			mCurFileName = redoData.getFileName();
			removeFileName(redoData.getFileName());
		}
		else
		{
			addUndo(redoData.getOperationName(), metadata);
		}
		
		return redoData;
	}
	
	/**
	 * Mirror of Redo: the caller's current state becomes a redo entry, and the popped entry's file
	 * becomes current and loses one reference.
	 */
	public UndoRedoData Undo(Blocks blocks, DrawData drawData,String operationName, Metadata metadata)
	{
		if (!mEnabled)
			return null;
		if (GetUndoSize() == 0)
			return null;
		UndoRedoData undoData = mUndoDataList.remove(mUndoDataList.size()-1);
		
		if (!undoData.isNewMetadata())
		{
			addRedo(blocks, drawData, undoData.getOperationName(), operationName, undoData.isScreenReset(), undoData.isAudioReset());
			mCurFileName = undoData.getFileName();
			removeFileName(undoData.getFileName());
		}
		else
		{
			addRedo(undoData.getOperationName(), metadata);
		}
		
		return undoData;
	}
	
	/**
	 * Unlike Undo this ignores mEnabled and records no redo entry, so the caller's current state
	 * is not kept.
	 */
	public UndoRedoData UndoWithoutRedo()
	{
		if (GetUndoSize() == 0)
			return null;
		
		UndoRedoData undoData = mUndoDataList.remove(mUndoDataList.size()-1);
		
		if (!undoData.isNewMetadata())
		{
			mCurFileName = undoData.getFileName();
			removeFileName(undoData.getFileName());
		}
		
		return undoData;
	}

	public void addUndo(Blocks blocks, DrawData drawData, String operationName, String fileName, boolean isScreenReset, boolean isAudioReset) {
		if (!mEnabled)
			return;
		mUndoDataList.add(new UndoRedoData(blocks,drawData,operationName,fileName,isScreenReset,isAudioReset));
		addFileName(fileName);
	}
	
	public void addUndo(Blocks blocks, DrawData drawData, String operationName, String fileName, boolean isScreenReset) {
		if (!mEnabled)
			return;
		UndoRedoData data = new UndoRedoData(blocks,drawData,operationName,fileName,isScreenReset);
		mUndoDataList.add(data);
		addFileName(fileName);
	}
	
	public void addUndo(String operationName, Metadata metadata) {
		if (!mEnabled)
			return;
		UndoRedoData data = new UndoRedoData(operationName,metadata);
		mUndoDataList.add(data);
	}
	
	/**
	 * When disabled, no history is kept: the change is recorded in mChanged and undo entries are
	 * discarded. When enabled, a newly applied edit makes the redo entries invalid.
	 */
	public  void applyUndo() {
		if (!mEnabled)
		{
			mChanged = true;
			clearUndo();
		}
		else
			clearRedo();
	}
	
	/**
	 * Adds the entry even when disabled, but first clears older undo entries, so only this one
	 * remains.
	 */
	public void beginUndo(Blocks blocks, DrawData drawData, String operationName, String fileName, boolean isScreenReset, boolean isAudioReset)
	{
		if (!mEnabled)
			clearUndo();
		UndoRedoData data = new UndoRedoData(blocks,drawData,operationName,fileName,isScreenReset,isAudioReset);
		mUndoDataList.add(data);
		addFileName(fileName);
	}
	public void beginUndo(Blocks blocks, DrawData drawData, String operationName, String fileName, boolean isScreenReset)
	{
		if (!mEnabled)
			clearUndo();
		UndoRedoData data = new UndoRedoData(blocks,drawData,operationName,fileName,isScreenReset);
		mUndoDataList.add(data);
		addFileName(fileName);
	}
	
	public void beginUndo(String operationName, Metadata metadata) {
		if (!mEnabled)
			clearUndo();
		UndoRedoData data = new UndoRedoData(operationName,metadata);
		mUndoDataList.add(data);
	}
	
	public void clearAll() {
		clearRedo();
		clearUndo();
	}
	
	
	/**
	 * Files no larger than bufferSize are copied whole and progress is reported once; larger files
	 * go through Helper.copyFile with the running totals. For example, with curCopiedSize 0,
	 * totalSize 1000 and a 200-byte file, progress 0.2 is reported. Returns -1 on cancel or error,
	 * otherwise curCopiedSize plus the bytes copied, so calls can be chained.
	 */
	public long copyToTempDir(long curCopiedSize,long totalSize,int bufferSize,ProgressListener progressListener)
	{
		 long bytesRead;
		 for (String fileName:filesToMove.keySet())
		 {
			 try {
			 File inputFile = new File(fileName);
			 long sizeToCopy = inputFile.length();
			 File outputFile = new File(filesToMove.get(fileName).newFileName);
			 if (sizeToCopy <= bufferSize)
			 {	 
				 FileUtils.copyFile(inputFile, outputFile);
				 curCopiedSize += sizeToCopy;
				 if (progressListener != null)
				 {
					 if (!progressListener.reportProgress(curCopiedSize*1.0/totalSize))
						 return -1;
				 }
				 continue;
			 }
			 bytesRead = Helper.copyFile(inputFile, outputFile, curCopiedSize, totalSize, bufferSize, progressListener);
			 
			 if (bytesRead < 0)
				 return -1;
			 
			 curCopiedSize += bytesRead;
			 
			 } catch (IOException e) {
				e.printStackTrace();
			    return -1;
		     }
		 }
		 
		 return curCopiedSize;
	}
	/**
	 * Rollback path: removes the copies in the new directory and restores each affected entry's
	 * old path.
	 */
	public void deleteFromNewTempDir()
	{
		for (String fileName:filesMoved.keySet())
		{
			File file = new File(fileName);
			file.delete();
		}
		
		for (MoveData data:filesToMove.values())
		{
			if (filesMoved.containsKey(data.newFileName))
			{
			   String oldFileName = filesMoved.get(data.newFileName);
			   for (UndoRedoData redoData:data.dataList)
			   {
				   redoData.setFileName(oldFileName);
			   }
			}
		}
		
	}
	
	/**
	 * Commit path, for use only after copyToTempDir succeeds: deletes the originals and points
	 * every affected entry at its new path.
	 */
	public void deleteFromOldTempDir()
	{
		for (String fileName:filesToMove.keySet())
		{
			File file = new File(fileName);
			file.delete();
			String newFileName = filesToMove.get(fileName).newFileName;
			for (UndoRedoData redoData:filesToMove.get(fileName).dataList)
			{
				redoData.setFileName(newFileName);
			}
		}
	}
	public String getLastRedoName()
	{
		if (mRedoDataList.size()>0)
			return mRedoDataList.get(mRedoDataList.size()-1).getOperationName();
		else
			return null;
	}
	
	public String getLastUndoName()
	{
		if (mUndoDataList.size()>0)
			return mUndoDataList.get(mUndoDataList.size()-1).getOperationName();
		else
			return null;
	}
	
     /**
      * Counts each distinct file once, even when the undo and redo stacks share it.
      */
     public long getUndoRedoFilesSize()
     {
    	 long size = 0; 
    	 
    	 HashSet<String> countedFileNames = new HashSet<String>();
    	 
    	 size+=getSizeOfFiles(mUndoDataList,countedFileNames);
    	 
    	 size+=getSizeOfFiles(mRedoDataList,countedFileNames);
    	 
    	 return size;
     }

	public boolean isChanged() {
		return mChanged || GetUndoSize() != 0;
	}
	
	public boolean isEnabled()
	{
		return mEnabled;
	}
	
	/**
	 * Must run before copyToTempDir and the two delete methods, which read filesToMove and
	 * filesMoved. Both maps are replaced on each call, and the result is the byte count to pass as
	 * totalSize.
	 */
	public long prepareSetTempDir(String oldRootDir,String newRootDir)
	{
		 long sizeToCopy = 0;
		 
	      filesToMove = new HashMap<String,MoveData>();
		  filesMoved = new HashMap<String,String>();
		 
		  
		  sizeToCopy += prepareMoveFiles(oldRootDir,newRootDir,mUndoDataList,filesToMove);
		  sizeToCopy += prepareMoveFiles(oldRootDir,newRootDir,mRedoDataList,filesToMove);
		  
		 return sizeToCopy;
	}
	
	/**
	 * Disabling clears both stacks, which deletes the files they no longer need.
	 */
	public void setEnabled(boolean value) {
		mEnabled = value;
		if (!mEnabled)
		{
			clearAll();
		}
	}
 
	/**
	 * The saved state becomes the new baseline, so both stacks are cleared and unchanged files are
	 * deleted.
	 */
	public void setFileSaved() {
		mChanged = false;
		clearAll();
	}
}
