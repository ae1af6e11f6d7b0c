/*
 * Holds the state of a file operation paused until SD-card access is granted. FMHelper writes its
 * public fields and calls updateList after creating a folder.
 */
package com.ixvovio.openfile;

import android.support.v7.app.AppCompatActivity;

import com.ixvovio.openfile.filesystem.BaseFile;

import java.util.ArrayList;

public class ActivitySDCard extends AppCompatActivity {

  public ArrayList<BaseFile> oparrayList;
  // pending operation to resume once storage access is granted
  public int operation = -1;

  public String oppathe, oppathe1;
  public ArrayList<String> oppatheList;
  public ArrayList<ArrayList<BaseFile>> oparrayListList;

  public void updateList() {}
}
