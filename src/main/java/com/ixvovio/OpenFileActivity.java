/*
 * Lists folders, opens audio files in an editor, plays them through a shared player and, when the
 * launching intent asks, acts as a file or folder picker. listContents only moves the path bar;
 * the bar's directoryChanged callback calls setListContents, which starts a background Finder, and
 * the finished listing returns through setCurrentDirAndChilren to refill the shared files list and
 * the adapter. Playback state lives in the AudioWrapper singleton, whose callbacks mark rows as
 * playing or paused and show or hide the player views. Paste, delete and rename stop playback
 * first when they touch the playing file, then hand the work to FMHelper or background tasks.
 * Local "loadlist" broadcasts and a matching preference flag trigger list and playlist refreshes,
 * and BundleOpenFileContainer carries state across configuration changes.
 */
package com.ixvovio;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;
import com.ixvovio.helper.DialogHelper;
import com.ixvovio.helper.Helper;
import com.ixvovio.metadata.Metadata;
import com.ixvovio.openfile.ActivitySDCard;
import com.ixvovio.openfile.BundleOpenFileContainer;
import com.ixvovio.openfile.FMHelper;
import com.ixvovio.openfile.FileActionsCallback;
import com.ixvovio.openfile.FileActionsHelper;
import com.ixvovio.openfile.FileListing;
import com.ixvovio.openfile.Finder;
import com.ixvovio.openfile.FinderInputData;
import com.ixvovio.openfile.PreferenceHelper;
import com.ixvovio.openfile.SettingsActivity;
import com.ixvovio.openfile.StorageHelper;
import com.ixvovio.openfile.StoragePermissionsDialog;
import com.ixvovio.openfile.Util;
import com.ixvovio.openfile.db_cache.CacheDBHelper;
import com.ixvovio.openfile.filesystem.BaseFile;
import com.ixvovio.openfile.filesystem.RootHelper;
import com.ixvovio.openfile.pathbar.PathBar;
import com.ixvovio.openfile.recyclerview.DividerItemDecoration;
import com.ixvovio.openfile.recyclerview.FileAdapter;
import com.ixvovio.openfile.recyclerview.FileListEntry;
import com.ixvovio.openfile.services.CopyFileCheck;
import com.ixvovio.openfile.services.CopyService;
import com.ixvovio.openfile.services.DeleteTask;
import com.ixvovio.openfile.services.MoveFiles;
import com.ixvovio.openfile.utils.OpenMode;
import com.ixvovio.openfile.utils.ServiceWatcherUtil;
import com.ixvovio.player.AudioWrapper;
import com.ixvovio.player.NativePlayer;
import com.ixvovio.player.PlayerBigFragment;
import com.ixvovio.player.PlayerFragment;
import com.ixvovio.settings.EditorPreferenceActivity;
import com.ixvovio.sounds.SoundFactory;
import com.ixvovio.ui.EmptyRecyclerView;
import com.ixvovio.ui.ForegroundImageView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Implements the search, player, audio, click, list-entry update and permission-dialog callbacks,
 * so every event source routes back into the same list and player state held in the fields below.
 */
public class OpenFileActivity extends ActivitySDCard implements SearchView.OnQueryTextListener,
        PlayerFragment.PlayerListener, AudioWrapper.AudioWrapperListener, View.OnClickListener, FileListEntry.UpdateFileListener, PermissionDialogListener {

    public static final String KEY_INTENT_PROCESS_VIEWER = "openprocesses";
    public static final String TAG_INTENT_FILTER_FAILED_OPS = "failedOps";
    public static final String TAG_INTENT_FILTER_GENERAL = "general_communications";
    private static final String TAG = OpenFileActivity.class.getCanonicalName();
    private Drawer mDrawerMenu;
    /**
     * Request code for EditActivity; its result deletes any returned named file and relists the
     * folder in onActivityResult.
     */
    private static final int REQUEST_CODE_EDIT = 1;
    /**
     * Request code for the storage permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_STORAGE = 120;
    public SharedPreferences sharedPref;
    public FMHelper fmHelper;
    /**
     * Picker flags read from intent extras in onCreate; isFilePicker and isFolderPicker decide
     * whether tapping a file records it or ignores it.
     */
    private boolean isPicker = false;
    private boolean isFilePicker = false;
    private boolean isFolderPicker = false;
    private LinearLayout mPickerLayout;
    /**
     * File-name half of the pick path: empty when the picker starts on a folder, and appended to
     * the folder by setPickDir in file-pick mode.
     */
    private String mPickFileName;
    private EmptyRecyclerView explorerListView;
    private Button btnPickOk, btnPickCancel;
    private TextView tvPickPath;
    private FileAdapter adapter;
    private LinearLayoutManager lm;
    private SearchView mSearchView;
    private PathBar mPathBar;
    private File currentDir;
    private String mSearchText;
    private MenuItem mSearchMenuItem;
    /**
     * Holds the value last applied by SetPlayerVisible, so true means the small player view is
     * shown and false means it is gone.
     */
    private boolean playerHidden;
    /**
     * True from the moment setListContents starts a Finder until setCurrentDirAndChilren receives
     * its listing; isFileVisible answers false in between.
     */
    private boolean mFolderUpdating;
    /**
     * Metadata-cache setting; when false, onDestroy deletes the cache database and listings skip
     * cache pruning.
     */
    private boolean mCacheMetadata;
    private boolean mUseMetadataInName;
    /**
     * Entry to scroll to once the next listing arrives; set by onFrameClick, cleared after use or
     * when the folder cannot be opened.
     */
    private FileListEntry mEntryToShow;
    /**
     * Window recorded by updateVisibleItems on each scroll; isFileVisible falls back to these when
     * the live layout values are smaller or invalid.
     */
    private int firstVisibleItemPosition;
    private int visibleItemCount;
    private SlidingUpPanelLayout mSlidingUpPanelLayout;
    private PlayerFragment mPlayerFragment;
    private PlayerBigFragment mPlayerBigFragment;
    private LinearLayout mPlayerLinearLayout;
    private AudioWrapper mAudioWrapper;
    /**
     * When set, the next listing in setCurrentDirAndChilren replaces the player's playlist with
     * the adapter list and then clears the flag.
     */
    private boolean mUpdatePlaylist;
    /**
     * List backing the adapter; refilled in place by each listing and handed to
     * BundleOpenFileContainer on configuration changes.
     */
    private List<FileListEntry> files;
    private File previousOpenDirChild;
    /**
     * Row that was first visible before the editor returned; the next unfiltered listing scrolls
     * to it if the same object is found, then clears it.
     */
    private FileListEntry holdingFirstVisibleEntry;
    private ForegroundImageView mSongImageView;
    private ImageView mBluredImage;
    private FrameLayout mFilesImageFrame;
    protected PreferenceHelper prefs;
    /**
     * Registered only between onResume and onPause; with a source_path extra it checks the source
     * and destination folders against the playing file, otherwise it refreshes and rebuilds the
     * playlist if audio is active.
     */
    private BroadcastReceiver updateListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sourcePath = intent.getStringExtra("source_path");
            String destinationPath = intent.getStringExtra("destination_path");

            if (sourcePath != null) {
                updateListAndPlaylist(sourcePath, destinationPath);
            } else {
                updateListAndPlaylist();
            }
        }
    };
    /**
     * Whether the current folder carries a .nomedia marker; taken from each listing and flipped by
     * setMediaExclusionForFolder.
     */
    private boolean excludeFromMedia = false;
    /**
     * Row last tapped in the list; checkSpace reads its channels, bit depth and frame count to
     * size the editor's work.
     */
    private FileListEntry curFileListEntry;
    /**
     * Directory requested by user, use it in case of listing is successful
     */
    private String newDir = "";
    /**
     * Non-null while multi-select is active; row taps then toggle checks instead of opening files
     * or folders.
     */
    protected ActionMode mCurrentActionMode;

    /**
     * Applies a change only when the requested visibility differs from playerHidden, so repeated
     * calls do nothing; when becoming visible the fragment is resized before its view is shown.
     */
    private void SetPlayerVisible(boolean visible) {
        if (playerHidden != visible) {
            playerHidden = visible;
        } else {
            return;
        }

        if (playerHidden) {
            mPlayerFragment.changeSize();
        }

        showPlayFragment(playerHidden);
    }

    /**
     * Requests storage write access when it is missing and locks the screen orientation while the
     * prompt is up; only the granted branch of onRequestPermissionsResult unlocks it.
     */
    private void checkPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            Helper.lockOrientation(this);
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_STORAGE);
        }
    }

    /**
     * Estimates the decoded size of the tapped entry and compares it with free space at the
     * editor's temp path; the result reads curFileListEntry, not the argument. On a shortfall a
     * warning shows both sizes and false keeps the editor closed.
     */
    private boolean checkSpace(File selectedFile) {
        float bytesAvailable = Helper.getBytesAvailable(EditorPreferenceActivity.getTempPath(this));

        // Evaluated left to right: 2 channels at 16 bits over 44,100 frames gives 2 × 16 = 32, / 8
        // = 4 bytes per frame, × 44,100 = 176,400 bytes.
        long fileSize = curFileListEntry.getChannels() * curFileListEntry.getBitDepth() / 8 * curFileListEntry.getFrames();

        if (bytesAvailable < fileSize) {
            String sizeString = Helper.bytes2String(this, fileSize);
            String availableSizeString = Helper.bytes2String(this, (long) bytesAvailable);

            String messageString = getString(R.string.saveas_low_space_description, availableSizeString, sizeString);
            String titleString = getString(R.string.saveas_low_space);

            DialogHelper.showWarning(this, titleString, messageString);
            return false;
        }
        return true;
    }

    /**
     * Asks before pasting the files held by Util, naming the file when there is exactly one and
     * giving the count otherwise; only OK runs pasteFiles.
     */
    private void confirmPaste() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.confirm));
        ArrayList<File> files = Util.getFilesToPaste();
        if (files.size() == 1)
            builder.setMessage(getString(R.string.confirm_paste_text, files.get(0).getName()));
        else
            builder.setMessage(getString(R.string.confirm_paste_files_text, files.size()));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int arg1) {
                di.dismiss();
                pasteFiles();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int arg1) {
                di.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Handles a tap on a regular file: protected entries and folders are ignored, active playback
     * stops, file pickers record the file, folder pickers ignore it, and otherwise the editor
     * opens only if checkSpace passes.
     */
    private void doFileAction(File selectedFile) {
        if (Util.isProtected(selectedFile) || selectedFile.isDirectory()) {
            return;
        }

        if (mAudioWrapper.isPlaying()) {
            mAudioWrapper.stop();
        }

        if (isPicker && isFilePicker) {
            setPickFile(selectedFile);
        } else if (isPicker && isFolderPicker) {
            return;
        } else if (checkSpace(selectedFile)) {
            openFile(selectedFile);
        }
    }

    /**
     * Undoes what startSupportActionMode changed: clears the mode reference and brings back the
     * path bar and the action bar.
     */
    private void finishSupportActionMode() {
        mCurrentActionMode = null;
        mPathBar.setEnabled(true);
        getSupportActionBar().show();
    }

    /**
     * Wraps each File as a BaseFile through RootHelper, keeping order, for FMHelper and the copy
     * task.
     */
    private ArrayList<BaseFile> getBaseFilesList(List<File> list) {
        ArrayList<BaseFile> f = new ArrayList<>();
        for (File file : list) {
            f.add(RootHelper.generateBaseFile(file, true));
        }
        return f;
    }

    /**
     * Linear search of the adapter's current list comparing the entries' File objects; returns -1
     * for a null entry or when nothing matches.
     */
    private int getCurEntryPositionInFileList(FileListEntry curEntry) {
        if (curEntry == null)
            return -1;

        int position = 0;
        for (FileListEntry fileListEntry : adapter.getList()) {
            if (fileListEntry.getFile().equals(curEntry.getFile())) {
                return position;
            }
            position++;
        }
        return -1;
    }

    /**
     * Same search as getCurEntryPositionInFileList but keyed directly by a File.
     */
    private int getCurFilePositionInFileList(File file) {
        if (file == null)
            return -1;

        int position = 0;
        for (FileListEntry fileListEntry : adapter.getList()) {
            if (fileListEntry.getFile().equals(file)) {
                return position;
            }
            position++;
        }
        return -1;
    }

    /**
     * Lists the parent unless the current folder is the root, passing the folder being left so
     * setListContents records it.
     */
    private void gotoParent() {    // pseudo up action on ls
        File fromDir = currentDir;
        if (!Util.isRoot(currentDir)) {
            listContents(currentDir.getParentFile(), fromDir);
        }
    }

    /**
     * Shows the drawer toggle instead of an up arrow; pickers use the caller's "title" extra,
     * falling back to the default pick title.
     */
    private void initActionBar(Intent intent) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        mDrawerMenu.getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);

        if (isPicker) {
            String title = intent.getStringExtra("title");
            if (title == null) {
                getSupportActionBar().setTitle(R.string.pick_file);
            } else {
                getSupportActionBar().setTitle(title);
            }
        } else {
            getSupportActionBar().setTitle(R.string.openfile_activity_label);
        }
    }

    /**
     * Builds the list around the shared files list: taps open or toggle depending on action mode,
     * long taps start multi-select, and scrolling loads metadata for rows that come into view.
     */
    private void initFileListView() {
        explorerListView = (EmptyRecyclerView) findViewById(R.id.openfileList);
        explorerListView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL_LIST));
        ((SimpleItemAnimator) explorerListView.getItemAnimator()).setSupportsChangeAnimations(false);

        adapter = new FileAdapter(this, files,
                new FileAdapter.FileAdapterListener() {
                    @Override
                    public void playButtonOnClick(int position) {
                        playOnClickHandler(position);
                    }

                    @Override
                    public void rowOnClick(int position) {
                        // Outside selection mode, taps are dropped while the list is not
                        // clickable, for out-of-range positions and for files that no longer
                        // exist.
                        if (mCurrentActionMode == null) {
                            if (explorerListView.isClickable()) {
                                if (position >= 0 && position < adapter.getList().size()) {
                                    FileListEntry fileListEntry = adapter.getList().get(position);
                                    File file = fileListEntry.getFile();
                                    if (file.exists()) {
                                        curFileListEntry = fileListEntry;
                                        select(file);
                                    }
                                }
                            }
                        } else {
                            // In selection mode a tap flips the row and recounts all checked rows;
                            // a count of zero ends the mode, otherwise the title shows the new
                            // count.
                            if (position >= 0 && position < adapter.getList().size()) {
                                FileListEntry fileListEntry = adapter.getList().get(position);
                                fileListEntry.setChecked(!fileListEntry.isChecked());
                                updateItemAtPosition(position);

                                int count = 0;
                                for (FileListEntry f : adapter.getList()) {
                                    if (f.isChecked())
                                        count++;
                                }
                                // invalidate makes the action mode rebuild its menu for the new
                                // selection.
                                if (count > 0) {
                                    mCurrentActionMode.invalidate();
                                }
                                if (count >= 1) {
                                    mCurrentActionMode.setTitle(getString(R.string.selected_count, count));
                                } else {
                                    mCurrentActionMode.finish();
                                    finishSupportActionMode();
                                }
                            }
                        }
                    }

                    @Override
                    public void rowOnLongClick(int position) {

                        // Long taps do nothing in picker mode or on protected files; during
                        // selection mode they act like a plain tap.
                        if (!explorerListView.isLongClickable()) {
                            return;
                        }

                        if (isPicker) {
                            return;
                        }

                        FileListEntry file = adapter.getItem(position);

                        if (mCurrentActionMode != null) {
                            rowOnClick(position);
                            return;
                        }

                        // Starts selection with only this row checked, so the initial count is 1.
                        if (!Util.isProtected(file.getFile())) {
                            file.setChecked(true);
                            updateItemAtPosition(position);
                            startSupportActionMode(position, 1);

                        } else {
                            return;
                        }
                    }

                    // Defers the data-set notification through postAndNotifyAdapter so it never
                    // runs while the RecyclerView is computing layout.
                    @Override
                    public void updateList() {
                        postAndNotifyAdapter(new Handler(), explorerListView, adapter);
                    }

                }
        );

        explorerListView.setAdapter(adapter);
        adapter.setUseMetadataInName(mUseMetadataInName);
        lm = new LinearLayoutManager(this);
        explorerListView.setLayoutManager(lm);
        explorerListView.setClickable(true);

        // Each scroll step calls updateVisibleItems, so metadata loads only for rows the user
        // actually reaches.
        explorerListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                updateVisibleItems();
            }
        });

        // The empty view is shown by EmptyRecyclerView when the adapter has no rows.
        View emptyView = findViewById(R.id.empty);
        explorerListView.setEmptyView(emptyView);
        registerForContextMenu(explorerListView);
    }

    /**
     * Builds the side drawer: fixed items dispatch by identifier in the click switch, and storage
     * card entries use their card map key as identifier.
     */
    private void initNavigationDrawer() {
        // Handle Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        mDrawerMenu = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withActionBarDrawerToggle(true)
                .withHeader(R.layout.drawer_header)
                .withSelectedItem(-1)
                .addDrawerItems(
                        new PrimaryDrawerItem().withName(R.string.menu_rate).withIdentifier(1).withSelectable(false).withIcon(FontAwesome.Icon.faw_star),
                        new PrimaryDrawerItem().withName("Release by Alex Sample").withIdentifier(2).withSelectable(false).withIcon(FontAwesome.Icon.faw_info_circle)
                )
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    @Override
                    public void onDrawerClosed(View view) {
                    }

                    @Override
                    public void onDrawerOpened(View view) {
                        // Hides the soft keyboard when the drawer opens, but only if some view
                        // holds focus.
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (getCurrentFocus() != null)
                            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }

                    @Override
                    public void onDrawerSlide(View view, float v) {
                    }
                })
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        if (drawerItem != null) {
                            int id = (int) drawerItem.getIdentifier();

                            // Identifiers of 100 or more are first looked up as storage cards;
                            // when no card matches, control falls through to the switch below.
                            if (id >= 100) {
                                File file = StorageHelper.getInstance().getPathFromSDcardId(id);
                                if (file != null) {
                                    listContentsWithMessage(file);
                                    return false;
                                }
                            }

                            switch (id) {
                                // Opens the app's store page through the market scheme, falling
                                // back to the web listing when no activity handles that scheme.
                                case 1:
                                {
                                    final String appPackageName = getPackageName();

                                    Analytics.sendCategory("File manager", "Rate");

                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }

                                    break;
                                }
                                // Opens AboutActivity.
                                case 2:
                                {

                                    Analytics.sendCategory("File manager", "About");

                                    Intent intent = new Intent(OpenFileActivity.this, AboutActivity.class);
                                    startActivity(intent);

                                    break;
                                }
                                // Same store lookup as the first item, but for the package named
                                // by app_full_package.
                                case 3:
                                {
                                    final String appPackageName = getString(R.string.app_full_package);

                                    Analytics.sendCategory("Get full version", "Menu");

                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }

                                    break;
                                }
                                // Root, start folder and downloads shortcuts all go through
                                // listContentsWithMessage, so an unreadable target shows the
                                // access-denied dialog.
                                case 4:
                                {
                                    listContentsWithMessage(new File("/"));
                                    break;
                                }
                                case 5:
                                {
                                    listContentsWithMessage(getPreferenceHelper().getStartDir());
                                    break;
                                }
                                case 6:
                                {
                                    listContentsWithMessage(Util.getDownloadsFolder());
                                    break;
                                }
                                // Same store lookup again, for the package named by
                                // app_full_editor_package.
                                case 9:
                                {
                                    final String appPackageName = getString(R.string.app_full_editor_package);

                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }

                                    break;
                                }
                                // Unknown identifiers only show the item's name as a toast.
                                default:
                                {
                                    if (drawerItem instanceof Nameable) {
                                        Toast.makeText(OpenFileActivity.this, ((Nameable) drawerItem).getName().toString(), Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                                }
                            }
                        }

                        // Returning false leaves the drawer library's default click handling in
                        // place.
                        return false;
                    }
                })
                .withOnDrawerItemLongClickListener(new Drawer.OnDrawerItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(View view, int position, IDrawerItem drawerItem) {
                        // Long taps on secondary items show their name as a toast; other item
                        // types are ignored.
                        if (drawerItem instanceof SecondaryDrawerItem) {
                            Toast.makeText(OpenFileActivity.this, ((Nameable) drawerItem).getName().getText(OpenFileActivity.this), Toast.LENGTH_SHORT).show();
                        }
                        return false;
                    }
                })
                .build();

        TextView appNameMenuHeader = (TextView) mDrawerMenu.getHeader().findViewById(R.id.menu_header);
        appNameMenuHeader.setText(getString(R.string.app_name_menu));

        mDrawerMenu.addItems(
                new DividerDrawerItem(),
                new PrimaryDrawerItem().withName(R.string.side_menu_root_dir).withIdentifier(4).withIcon(FontAwesome.Icon.faw_home).withSelectable(false),
                new PrimaryDrawerItem().withName(R.string.side_menu_home).withIdentifier(5).withIcon(FontAwesome.Icon.faw_user).withSelectable(false),
                new PrimaryDrawerItem().withName(R.string.side_menu_downloads).withIdentifier(6).withIcon(MaterialDesignIconic.Icon.gmi_download).withSelectable(false)
        );

        // Adds one item per storage card, keyed by the card's map key; internal cards get the
        // internal label, and numbered external cards get the number appended, so card 2 reads as
        // the external label followed by 2.
        for (Map.Entry<Integer, StorageHelper.CardItem> card : StorageHelper.getInstance().getSdcards().entrySet()) {
            String name = card.getValue().Internal ? getString(R.string.side_menu_internal_sdcard) : (card.getValue().Number > 0 ? (getString(R.string.side_menu_external_sdcard) + card.getValue().Number) : getString(R.string.side_menu_external_sdcard));
            mDrawerMenu.addItem(new PrimaryDrawerItem().withName(name)
                    .withIdentifier(card.getKey())
                    .withIcon(card.getValue().Icon)
                    .withSelectable(false));
        }
    }

    /**
     * Directory changes reported by the bar call setListContents; listContents relies on this,
     * since it only calls cd on the bar and never loads the folder itself.
     */
    private void initPathbar(boolean manualPathbarInput) {
        mPathBar = (PathBar) findViewById(R.id.pathbar);
        mPathBar.setOnDirectoryChangedListener(new PathBar.OnDirectoryChangedListener() {
            @Override
            public void directoryChanged(File directory) {
                setListContents(directory);
            }
        });

        if (manualPathbarInput) {
            mPathBar.switchToManualInput();
        }
    }

    private void initRootDir() {
        if (isPicker) {
            String dataString = getIntent().getDataString();

            if (dataString != null && !dataString.equalsIgnoreCase("file://")) {
                if (dataString.startsWith("file://")) {
                    dataString = dataString.substring("file://".length());
                }

                currentDir = new File(dataString);

                if (!currentDir.exists()) {
                    currentDir = getPreferenceHelper().getStartDir();
                }
            } else {
                currentDir = getPreferenceHelper().getStartDir();
            }

            if (currentDir.isDirectory()) {
                mPickFileName = "";
            } else {
                mPickFileName = currentDir.getName();
                currentDir = currentDir.getParentFile();
            }
        } else {
            currentDir = getPreferenceHelper().getStartDir();
        }
    }

    /**
     * Locks the drawer closed while the big player panel is expanded and unlocks it when the panel
     * collapses; other panel states leave the lock unchanged.
     */
    private void initSlidingUpPanel() {
        mSlidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

        mSlidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
                                            SlidingUpPanelLayout.PanelState newState) {
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    mDrawerMenu.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                } else if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    mDrawerMenu.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
            }
        });
    }

    private void invalidateList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * True while audio is playing or paused; decides whether the show-playing menu item appears.
     */
    private boolean isPlayingInvisible() {
        return mAudioWrapper.isPlaying() || mAudioWrapper.isPaused();
    }

    /**
     * Like listContents, but drops any pending scroll target and shows the access-denied dialog
     * when the folder is not a directory or is protected.
     */
    private void listContentsWithMessage(File directory) {
        if (!listContents(directory)) {
            mEntryToShow = null;
            showFolderProtectedMessage(directory);
        }
    }

    /**
     * Opens the editor with the data URI "record", storing the current folder in App.curDir first;
     * exceptions from starting the activity are swallowed.
     */
    private void onRecord() {
        try {
            Intent intent = new Intent(OpenFileActivity.this, EditActivity.class);
            intent.setData(Uri.parse("record"));

            this.setApplicationCurDir();

            startActivityForResult(intent, REQUEST_CODE_EDIT);
        } catch (Exception e) {
        }
    }

    private void openFile(File selectedFile) {
        try {
            Intent intent = new Intent(OpenFileActivity.this, EditActivity.class);

            intent.setData(Uri.parse("file://" + selectedFile.toString()));

            startActivityForResult(intent, REQUEST_CODE_EDIT);
        } catch (Exception e) {
        }
    }

    /**
     * Runs CopyFileCheck into the current folder on the thread pool and clears the paste list. For
     * a move that includes the playing file or a folder holding it, playback stops first and the
     * task starts 300 ms later.
     */
    private void pasteFiles() {
        boolean move = Util.getPasteMode() == Util.PASTE_MODE_MOVE;
        final ArrayList<BaseFile> filesToBasic = getBaseFilesList(Util.getFilesToPaste());

        //Check if audio file is opened in mPlayerFragment
        if (move && (mAudioWrapper.isPlaying() || mAudioWrapper.isPaused())) {
            String playingFilePath = mAudioWrapper.getCurrentFile().getFile().getAbsolutePath();

            for (File fileToPaste : Util.getFilesToPaste()) {
                // A file matches by exact path and a folder matches when the playing path starts
                // with it; && binds tighter than ||, so the two tests stay separate.
                if (!fileToPaste.isDirectory() && fileToPaste.getAbsolutePath().equals(playingFilePath) ||
                        fileToPaste.isDirectory() && playingFilePath.startsWith(fileToPaste.getAbsolutePath())) {
                    mAudioWrapper.stop();
                    final boolean finalMove = move;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new CopyFileCheck(currentDir.getAbsolutePath(), finalMove, OpenFileActivity.this, OpenMode.FILE).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filesToBasic);
                            // Cleared inside the delayed task as well, so the paste list stays
                            // intact until the move actually starts.
                            Util.setPasteSrcFiles(null, Util.getPasteMode());
                        }
                    }, 300);

                    return;
                }
            }
        }

        new CopyFileCheck(currentDir.getAbsolutePath(), move, this, OpenMode.FILE).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filesToBasic);
        Util.setPasteSrcFiles(null, Util.getPasteMode());
    }

    private void pickFile(File fileToPick) {
        Intent i = new Intent();
        i.setData(Uri.parse("file://" + fileToPick.getAbsolutePath()));
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Resumes an operation that waited for SD card tree access: stores the tree URI under "URI",
     * persists its grants, then runs the pending operation code. Copy and move first move a single
     * pending list and path into the list-of-lists form, so one loop handles single and batched
     * work; operation is reset to -1 afterwards so a later result does not replay it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void requestOnExternalSD(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Uri treeUri = data.getData();
            if (treeUri != null) {
                // Persist URI in shared preference so that it can be used later.
                sharedPref.edit().putString("URI", treeUri.toString()).commit();
            }

            // Persist access permissions.
            final int takeFlags = data.getFlags()
                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Persists only the read and write grants the result intent actually carries.
            getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

            switch (operation) {
                case 0: // delete
                    DeleteTask deleteTask = new DeleteTask(null, this);
                    deleteTask.execute(oparrayList);
                    break;
                case 1: // copy
                    // The two lists are index-matched: entry i of oparrayListList is copied into
                    // entry i of oppatheList.
                    if (oparrayList != null && oparrayList.size() != 0) {
                        oparrayListList = new ArrayList<>();
                        oparrayListList.add(oparrayList);
                        oparrayList = null;
                        oppatheList = new ArrayList<>();
                        oppatheList.add(oppathe);
                        oppathe = "";
                    }
                    for (int i = 0; i < oparrayListList.size(); i++) {
                        Intent intent = new Intent(this, CopyService.class);
                        intent.putExtra("FILE_PATHS", oparrayListList.get(i));
                        intent.putExtra("COPY_DIRECTORY", oppatheList.get(i));
                        ServiceWatcherUtil.runService(this, intent);
                    }
                    break;
                case 2: // move
                    if (oparrayList != null && oparrayList.size() != 0) {
                        oparrayListList = new ArrayList<>();
                        oparrayListList.add(oparrayList);
                        oparrayList = null;
                        oppatheList = new ArrayList<>();
                        oppatheList.add(oppathe);
                        oppathe = "";
                    }
                    // both are of same size
                    MoveFiles moveFiles = new MoveFiles(oparrayListList, this, OpenMode.FILE);
                    moveFiles.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, oppatheList);
                    break;
                case 3: // new folder
                    // Code 3 creates the folder stored in oppathe.
                    fmHelper.mkDir(RootHelper.generateBaseFile(new File(oppathe), true));
                    break;
                case 4: // rename
                    // Code 4 renames oppathe to oppathe1 and then relists the current folder.
                    fmHelper.rename(OpenMode.FILE, oppathe, oppathe1, this);
                    updateList();
                    break;
                default:
                    break;
            }
            operation = -1;
        }
    }

    /**
     * Publishes the current folder through App.curDir before launching settings or the recorder.
     */
    private void setApplicationCurDir() {
        App.curDir = currentDir.getAbsolutePath();
    }

    /**
     * Toggles the folder's .nomedia marker: deletes it when excluded, otherwise creates it. A
     * failed create leaves the flag unchanged; either way the media store is rescanned and the
     * folder relisted.
     */
    private void setMediaExclusionForFolder() {
        if (excludeFromMedia) {
            File nomedia = new File(currentDir, ".nomedia");
            FileUtils.deleteQuietly(nomedia);

            excludeFromMedia = false;
        } else {
            try {
                File nomedia = new File(currentDir, ".nomedia");
                FileUtils.touch(nomedia);

                excludeFromMedia = true;
            } catch (Exception ignored) {

            }
        }

        FileActionsHelper.rescanMedia(OpenFileActivity.this);

        refresh();
    }

    /**
     * Updates the pick-path label: null shows only the pick name, folder pickers show the folder,
     * and file pickers join both, so /music and a.wav give /music/a.wav.
     */
    private void setPickDir(File selectedDir) {
        if (selectedDir == null) {
            tvPickPath.setText(mPickFileName);

        } else if (isFolderPicker) {
            tvPickPath.setText(selectedDir.getAbsolutePath());

        } else {
            tvPickPath.setText(selectedDir.getAbsolutePath() + "/" + mPickFileName);
        }
    }

    /**
     * Choosing a file replaces the stored pick name, so later folder changes keep appending it.
     */
    private void setPickFile(File selectedFile) {
        mPickFileName = selectedFile.getName();
        tvPickPath.setText(selectedFile.getAbsolutePath());
    }

    /**
     * The root folder has an empty name, so it is shown as "/".
     */
    private void showFolderProtectedMessage(File accessedDir) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.access_denied))
                .setMessage(getString(R.string.cant_open_dir, accessedDir.getName().equalsIgnoreCase("") ? "/" : accessedDir.getName()))
                .setPositiveButton(getString(R.string.button_ok), null)
                .show();
    }

    /**
     * Looks the view up each time and does nothing when the layout lacks it.
     */
    private void showPlayFragment(boolean visible) {
        View playView = findViewById(R.id.playFragment);
        if (playView != null) {
            playView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Enters multi-select through FileActionsCallback; destroying the mode unchecks and redraws
     * every checked row and calls finishSupportActionMode. The path bar stays disabled and the
     * action bar hidden until then.
     */
    private void startSupportActionMode(final int position, final int checkedCount) {
        final FileListEntry curFile = adapter.getItem(position);

        mCurrentActionMode = startSupportActionMode(new FileActionsCallback(this, adapter) {
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                int i = 0;
                for (FileListEntry onActionModeFinish : adapter.getList()) {
                    if (onActionModeFinish.isChecked()) {
                        onActionModeFinish.setChecked(false);
                        updateItemAtPosition(i);
                    }
                    i++;
                }

                finishSupportActionMode();
            }
        });

        mPathBar.setEnabled(false);
        getSupportActionBar().hide();

        mCurrentActionMode.setTitle(getString(R.string.selected_count, checkedCount));
    }

    /**
     * Stops only active playback; paused audio stays loaded.
     */
    private void stopPlayer() {
        if (mAudioWrapper.isPlaying()) {
            mAudioWrapper.stop();
        }
    }

    private void updateItemAtPosition(int position) {
        adapter.notifyItemChanged(position);
    }

    /**
     * Records the visible window and starts metadata loading for each visible supported audio row
     * not yet loaded, passing the cache setting. The loop is also bounded by the adapter's size.
     */
    private void updateVisibleItems() {
        visibleItemCount = lm.getChildCount();
        int totalItemCount = lm.getItemCount();
        firstVisibleItemPosition = lm.findFirstVisibleItemPosition();

        for (int i = firstVisibleItemPosition; i < firstVisibleItemPosition + visibleItemCount && i < adapter.getItemCount(); i++) {
            FileListEntry fileListEntry = adapter.getList().get(i);
            if (SoundFactory.isFilenameSupported(fileListEntry.getName())) {
                if (!fileListEntry.isLoaded()) {
                    fileListEntry.loadData(this, mCacheMetadata);
                }
            }
        }
    }

    /**
     * Moves the player layout up by the given pixels through a negative top margin, then asks for
     * a new layout.
     */
    public void changeHeight(int pixels) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mPlayerLinearLayout.getLayoutParams();
        layoutParams.topMargin = -pixels;
        mPlayerLinearLayout.requestLayout();
    }

    /**
     * Deletes through FMHelper. When the playing file, or a folder containing it, is in the list,
     * playback stops and the delete runs 300 ms later instead.
     */
    public void deleteFiles(final ArrayList<File> files) {
        if (mAudioWrapper.isPlaying() || mAudioWrapper.isPaused()) {
            String playingFilePath = mAudioWrapper.getCurrentFile().getFile().getAbsolutePath();

            for (File file : files) {
                if (!file.isDirectory() && file.getAbsolutePath().equals(playingFilePath) ||
                        file.isDirectory() && playingFilePath.startsWith(file.getAbsolutePath())) {
                    mAudioWrapper.stop();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fmHelper.deleteFiles(getBaseFilesList(files));
                        }
                    }, 300);
                    return;
                }
            }
        }

        fmHelper.deleteFiles(getBaseFilesList(files));
    }

    /**
     * Returns the folder last requested in setListContents, which may still be loading, rather
     * than currentDir.
     */
    @Override
    public String getCurDirectory() {
        return newDir;
    }

    /**
     * Synchronized on the activity so reads line up with other synchronized methods such as
     * setCurrentDirAndChilren.
     */
    public PreferenceHelper getPreferenceHelper() {
        synchronized (this) {
            return prefs;
        }
    }

    /**
     * Answers false while a folder is loading. Otherwise it scans from the smaller of the live and
     * recorded first positions (an invalid live value falls back to the recorded one, then is
     * clamped to 0) across the larger of the two child counts. Live first 5, recorded 3, counts 8
     * and 10 scan rows 3 to 12.
     */
    @Override
    public boolean isFileVisible(String filePath) {
        if (mFolderUpdating) {
            return false;
        }

        int startFileIndex = lm.findFirstVisibleItemPosition();
        int listViewSize = lm.getChildCount();

        if (startFileIndex > firstVisibleItemPosition || startFileIndex < 0) {
            startFileIndex = firstVisibleItemPosition;
        }

        if (startFileIndex < 0) {
            startFileIndex = 0;
        }

        if (listViewSize < visibleItemCount) {
            listViewSize = visibleItemCount;
        }

        int stopFileIndex = listViewSize + startFileIndex - 1;

        while (startFileIndex <= stopFileIndex && startFileIndex < adapter.getList().size()) {
            FileListEntry fileListEntry = adapter.getList().get(startFileIndex);

            if (fileListEntry.getFile().getAbsolutePath().equals(filePath)) {
                return true;
            }

            startFileIndex++;
        }

        return false;
    }

    public boolean isInPickMode() {
        return isPicker;
    }

    public boolean isUpdatePlaylist() {
        return mUpdatePlaylist;
    }

    /**
     * Moves the path bar and also calls setListContents directly with the folder being left;
     * targets that are not directories or are protected do nothing.
     */
    public void listContents(File thisdir, File fromDir) {
        if (thisdir.isDirectory()) {
            if (!Util.isProtected(thisdir)) {
                mPathBar.cd(thisdir.toString());
                setListContents(thisdir, fromDir);
            }
        }
    }

    /**
     * Only moves the path bar; loading happens through the bar's directoryChanged callback.
     * Returns false for non-directories and protected folders so callers can report the failure.
     */
    public boolean listContents(File thisdir) {
        if (thisdir.isDirectory()) {
            if (!Util.isProtected(thisdir)) {
                mPathBar.cd(thisdir.toString());
                return true;
            }
        }
        return false;
    }

    /**
     * After the editor returns, deletes any file named in the result's "name" extra, remembers the
     * first visible row and relists the folder, which scrolls back to that row; the SD access
     * request code goes to requestOnExternalSD.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_EDIT:
                if (resultCode == RESULT_OK && data != null) {
                    String filteredFileName = data.getStringExtra("name");

                    if (filteredFileName != null) {
                        File file = new File(filteredFileName);
                        file.delete();
                    }
                }

                // Runs for every editor result, including a cancel, so the listing is always
                // refreshed.
                int startFileIndex = lm.findFirstVisibleItemPosition();
                if (startFileIndex >= 0 && startFileIndex < adapter.getList().size()) {
                    holdingFirstVisibleEntry = adapter.getItem(startFileIndex);
                }
                refresh();
                break;

            case FMHelper.REQUEST_CODE_LEXA: // external storage access granted
                requestOnExternalSD(resultCode, data);
                break;
        }
    }

    /**
     * When the player moves to another file, loads that file's metadata if it is missing,
     * otherwise shows its cover at once. It then clears the playing and paused marks on the
     * previous row and redraws the whole list.
     */
    @Override
    public void onAudioFileChange(FileListEntry fromFile, FileListEntry toFile) {
        if (!toFile.isLoaded()) {
            toFile.loadData(this, false);
        } else {
            setImageBitmap(mAudioWrapper.getCurrentFile().getMetadata());
        }

        int position = getCurEntryPositionInFileList(fromFile);

        if (position != -1) {
            FileListEntry updateFromFile = adapter.getList().get(position);
            updateFromFile.setPlaying(false);
            updateFromFile.setPaused(false);
        }

        invalidateList();
    }

    /**
     * Loads metadata on first open without writing it to the cache.
     */
    @Override
    public void onAudioFileOpen(FileListEntry file) {
        if (!file.isLoaded()) {
            file.loadData(this, false);
        }
    }

    @Override
    public void onAudioLoopChange(AudioWrapper.Loop loop) {
    }

    /**
     * Marks the row as paused and redraws only that row, if it is in the current list.
     */
    @Override
    public void onAudioPause(FileListEntry file) {
        int position = getCurEntryPositionInFileList(file);

        if (position != -1) {
            FileListEntry updateFile = adapter.getList().get(position);
            updateFile.setPlaying(false);
            updateFile.setPaused(true);
            updateItemAtPosition(position);
        }
    }

    /**
     * Marks the row as playing and shows its cover when it is in the current list; the player view
     * is shown only if it is not already visible.
     */
    @Override
    public void onAudioPlay(FileListEntry file) {
        int position = getCurEntryPositionInFileList(file);

        if (position != -1) {
            FileListEntry updateFile = adapter.getList().get(position);
            updateFile.setPlaying(true);
            updateFile.setPaused(false);
            updateItemAtPosition(position);

            setImageBitmap(file.getMetadata());
        }

        if (!playerHidden) {
            SetPlayerVisible(true);
        }
    }

    /**
     * Advances the playlist whenever a track finishes.
     */
    @Override
    public void onAudioPlayCompletion(NativePlayer player) {
        mAudioWrapper.playNext(false);
    }

    @Override
    public void onAudioPlayTimeChanged(FileListEntry curFile, long mCurrentFramePosition) {
    }

    @Override
    public void onAudioSeeked(FileListEntry curFile, long mCurrentFramePosition) {

    }

    @Override
    public void onAudioShuffleChange(boolean shuffle) {
    }

    /**
     * Collapses the big panel, hides the cover and the player, and clears playing and paused marks
     * on every row.
     */
    @Override
    public void onAudioStop(FileListEntry file) {
        mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        mSongImageView.setVisibility(View.INVISIBLE);

        SetPlayerVisible(false);

        for (FileListEntry fileListEntry : adapter.getList()) {
            fileListEntry.setPlaying(false);
            fileListEntry.setPaused(false);
        }
        invalidateList();
    }

    /**
     * Back is handled in order: pickers close, an open drawer closes, an expanded panel collapses;
     * then with back navigation enabled it climbs to the parent folder and finishes at the root,
     * otherwise default behavior applies.
     */
    @Override
    public void onBackPressed() {
        if (isPicker) {
            super.onBackPressed();

        } else if (mDrawerMenu.isDrawerOpen()) {
            mDrawerMenu.closeDrawer();

        } else if (mSlidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

        } else if (getPreferenceHelper().useBackNavigation()) {
            if (Util.isRoot(currentDir))
                finish();
            else
                gotoParent();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * OK returns the path shown in the pick label and ignores an empty one; Cancel returns
     * RESULT_CANCELED.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPickOk:
                String pickPath = tvPickPath.getText().toString();
                if (!pickPath.isEmpty()) {
                    File pickFile = new File(pickPath);
                    pickFile(pickFile);
                }
                break;
            case R.id.btnPickCancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Picker flags and preferences are read before super.onCreate, then views and the player are
     * wired up. State comes either from the retained container after a configuration change or
     * from initRootDir on a fresh start, and the path bar and list are built only after files is
     * set, since the adapter wraps that list.
     */
    @Override
    public void onCreate(Bundle icicle) {
        Analytics.init(this.getApplication());
        fmHelper = new FMHelper(this);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        Intent intent = getIntent();

        isPicker = intent.getBooleanExtra("picker", false);
        isFilePicker = intent.getBooleanExtra("filePicker", false);
        isFolderPicker = intent.getBooleanExtra("folderPicker", false);

        prefs = new PreferenceHelper(this);

        super.onCreate(icicle);
        setContentView(R.layout.openfile_main);

        mCacheMetadata = SettingsActivity.isCacheMetadata(this);
        mUseMetadataInName = SettingsActivity.isUseMetadataInName(this);

        CacheDBHelper.initializeInstance(this);

        // This activity is the player's listener, so swipes, frame clicks and position changes
        // come back here.
        mPlayerFragment = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.playFragment);
        mPlayerBigFragment = (PlayerBigFragment) getSupportFragmentManager().findFragmentById(R.id.playBigFragment);

        mPlayerFragment.setListener(this);

        // The listener added to the shared AudioWrapper here is removed in onDestroy.
        mAudioWrapper = AudioWrapper.getInstance();
        mAudioWrapper.addAudioWrapperListener(this);
        mAudioWrapper.setLoop(SettingsActivity.getPlayLoop(this));
        mAudioWrapper.setShuffle(SettingsActivity.isPlayShuffleEnabled(this));

        initSlidingUpPanel();
        initNavigationDrawer();
        initActionBar(intent);

        mSongImageView = (ForegroundImageView) findViewById(R.id.song_cover_image);
        mBluredImage = (ImageView) findViewById(R.id.pl_big_albumcover_blur);
        mFilesImageFrame = (FrameLayout) findViewById(R.id.files_background_image_frame);
        mPlayerLinearLayout = (LinearLayout) findViewById(R.id.playerLinearLayout);


        mPickerLayout = (LinearLayout) findViewById(R.id.llPicker);

        // Only pickers wire the OK and Cancel buttons and the path label; otherwise the picker bar
        // is hidden.
        if (isPicker) {
            btnPickOk = (Button) findViewById(R.id.btnPickOk);
            btnPickOk.setOnClickListener(this);
            String btnOkText = intent.getStringExtra("button_ok");
            if (btnOkText != null) {
                btnPickOk.setText(btnOkText);
            }
            btnPickCancel = (Button) findViewById(R.id.btnPickCancel);
            btnPickCancel.setOnClickListener(this);
            tvPickPath = (TextView) findViewById(R.id.tvPickPath);
        } else {
            mPickerLayout.setVisibility(View.GONE);
        }

        // Starts as shown, so the first SetPlayerVisible(false) counts as a change and actually
        // hides the view.
        playerHidden = true;
        FileListEntry curFile = null;
        boolean manualPathInput = false;

        // After a configuration change, restores the folder, list, metadata settings, path-bar
        // mode, pending SD operation, paste list, search text and picker label from the container.
        if (getLastCustomNonConfigurationInstance() != null) {
            BundleOpenFileContainer container = ((BundleOpenFileContainer) getLastCustomNonConfigurationInstance());
            currentDir = container.getCurrentFolder();

            this.newDir = currentDir.getAbsolutePath();

            files = container.getFiles();
            mCacheMetadata = container.isCacheMetadata();
            mUseMetadataInName = container.isUseMetadataInName();
            manualPathInput = container.isPathbarManualInput();
            this.oppathe = container.getOppathe();
            this.oppathe1 = container.getOppathe1();
            this.oparrayList = container.getOparrayList();
            this.operation = container.getOperation();
            Util.setPasteSrcFiles(container.getCopyFiles(), container.getCopyMode());
            mSearchText = container.getSearchString();

            if (isPicker) {
                mPickFileName = container.getPickFileName();
                setPickDir(container.getPickDir());
            }

            // The first row still marked playing or paused decides whether the player and its
            // cover come back.
            boolean hasPlaying = false;
            for (FileListEntry fileListEntry : files) {
                if (fileListEntry.isPaused() || fileListEntry.isPlaying()) {
                    hasPlaying = true;
                    curFile = fileListEntry;
                    break;
                }
            }

            // playerHidden is set to the opposite first, so SetPlayerVisible sees a change and
            // applies it.
            playerHidden = !hasPlaying;
            SetPlayerVisible(hasPlaying);

            if (hasPlaying) {
                final FileListEntry finalCurFile = curFile;
                // The cover needs the frame's measured size, so it waits for the first layout pass
                // and then removes the listener.
                mFilesImageFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        setImageBitmap(finalCurFile.getMetadata());
                        Helper.removeOnGlobalLayoutListener(mFilesImageFrame, this);
                    }
                });
            }
        } else {
            mSearchText = null;
            initRootDir();
            files = new ArrayList<>();
        }

        initPathbar(manualPathInput);
        initFileListView();

        // Restores the scroll position and reopens selection mode when restored rows are checked,
        // using the last checked row and the total count as the title.
        if (getLastCustomNonConfigurationInstance() != null) {
            int firstVisibleRow = ((BundleOpenFileContainer) getLastCustomNonConfigurationInstance()).getFirstVisible();
            if (firstVisibleRow != -1) {
                lm.scrollToPosition(firstVisibleRow);
            }

            int position = -1;
            int count = 0;
            int i = 0;

            for (FileListEntry file : files) {
                if (file.isChecked()) {
                    count++;
                    position = i;
                }
                i++;
            }

            if (position != -1) {
                startSupportActionMode(position, count);
            }
        }

        // Fresh starts collapse the panel and hide the player; restores show it only while the
        // shared player is playing or paused.
        if (getLastCustomNonConfigurationInstance() == null) {
            mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            SetPlayerVisible(false);
        } else {
            if (AudioWrapper.getInstance().isPlaying() || AudioWrapper.getInstance().isPaused()) {
                SetPlayerVisible(true);
            } else {
                SetPlayerVisible(false);
            }
        }

        // The permission check is posted after 10 ms instead of running during onCreate.
        Handler permHandler = new Handler();
        permHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkPermission();
            }
        }, 10);

        // Posted after 5 ms: a fresh start gives the path bar its initial folder, while a restore
        // calls cd with false on the retained folder.
        final boolean confirationNotSaved = getLastCustomNonConfigurationInstance() == null;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (confirationNotSaved) {
                    mPathBar.setInitialDirectory(currentDir.toString());
                } else {
                    mPathBar.cd(currentDir.toString(), false);
                }
            }
        }, 5);
    }

    /**
     * Pickers and the browser inflate different menus, and both must contain action_search.
     * Closing search re-sets the playlist to the current list when the playing entry is in it, and
     * saved search text is applied once and then cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (isPicker) {
            inflater.inflate(R.menu.picker_options_menu, menu);
        } else {
            inflater.inflate(R.menu.options_menu, menu);
        }

        mSearchMenuItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.sendCategory("File manager", "Filter");
            }
        });
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                FileListEntry pausedOrPlayingFile;

                if (mAudioWrapper.isPaused() || mAudioWrapper.isPlaying()) { // if a file is still paused or playing
                    pausedOrPlayingFile = mAudioWrapper.getCurrentFile();
                } else {
                    return true;
                }

                // Position of the playing entry in the current list, so playback continues at the
                // same item within the new list.
                int position = 0;
                for (FileListEntry fileListEntry : adapter.getList()) {
                    if (fileListEntry.equals(pausedOrPlayingFile)) {
                        mAudioWrapper.setPlayFile(adapter.getList(), position);
                        return true;
                    }

                    position++;
                }

                return true;
            }
        });


        if (!TextUtils.isEmpty(mSearchText)) {
            MenuItemCompat.expandActionView(mSearchMenuItem);
            mSearchView.setQuery(mSearchText, false);
            mSearchText = null;
        }

        return true;
    }

    /**
     * Clears the App reference for this mode, stops playback only when finishing, and deletes the
     * metadata cache database when caching is off.
     */
    @Override
    public void onDestroy() {
        if (isPicker) {
            App.pickerActivity = null;
        } else {
            App.browserActivity = null;
        }

        if (isFinishing() && mAudioWrapper.isPlaying()) {
            mAudioWrapper.stop();
        }
        mAudioWrapper.removeAudioWrapperListener(this);

        if (!mCacheMetadata) {
            CacheDBHelper.getInstance().close();
            deleteDatabase(CacheDBHelper.getInstance().getDatabaseName());
        }
        super.onDestroy();
    }

    /**
     * If the playing file is in the folder on screen, scrolls to its row; otherwise stores it in
     * mEntryToShow and lists its folder, and setCurrentDirAndChilren scrolls once that listing
     * arrives.
     */
    @Override
    public void onFrameClick() {
        FileListEntry currentPlayFile = mAudioWrapper.getCurrentFile();
        File playFileFolder = currentPlayFile.getFile().getParentFile();
        if (playFileFolder.equals(currentDir)) { // same directory
            if (currentPlayFile != null) {
                int position = getCurEntryPositionInFileList(currentPlayFile);
                if (position != -1) {
                    lm.scrollToPositionWithOffset(position, 0);
                }
            }
        } else {
            mEntryToShow = currentPlayFile;
            listContentsWithMessage(playFileFolder);
        }
    }

    /**
     * A search intent puts its query into the SearchView, which runs the filter through
     * onQueryTextChange; empty queries are ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            if (!query.isEmpty()) {
                mSearchView.setQuery(query, false);
            }
        }
    }

    /**
     * Exit, settings and record stop playback first; the media-exclusion item flips its checkbox
     * before toggling the marker; unknown items go to super but are still reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_exit:
                stopPlayer();
                App.close();
                return true;
            case R.id.menu_refresh:
                refresh();
                return true;
            case R.id.menu_settings:
                stopPlayer();
                Intent intent = new Intent(OpenFileActivity.this, SettingsActivity.class);

                this.setApplicationCurDir();

                startActivity(intent);
                return true;
            case R.id.menu_record:
                stopPlayer();
                onRecord();
                return true;
            case R.id.menu_paste:
                confirmPaste();
                return true;
            case R.id.menu_newfolder:
                fmHelper.mkdir(OpenMode.FILE, currentDir.getAbsolutePath());
                return true;
            case R.id.menu_goto:
                Util.gotoPath(currentDir.getAbsolutePath(), this);
                return true;
            case R.id.menu_show_playing:
                onFrameClick();
                return true;
            case R.id.menu_media_exclusion:
                item.setChecked(!excludeFromMedia);
                setMediaExclusionForFolder();
                return true;
            case R.id.menu_cancel:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            default:
                super.onOptionsItemSelected(item);
                return true;
        }
    }

    /**
     * Balances the receiver registration made in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateListReceiver);
    }

    /**
     * Once permission arrives through the dialog, restarts at the start folder.
     */
    @Override
    public void onPermissionEnabled() {
        currentDir = getPreferenceHelper().getStartDir();
        listContents(currentDir);
    }

    /**
     * Declining in the storage dialog closes the whole app.
     */
    @Override
    public void onPermissionNegative() {
        App.close();
    }

    /**
     * If the system will still show a rationale, asks again; otherwise permission can only be
     * granted from the app's settings screen, which is opened.
     */
    @Override
    public void onPermissionPositive() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            checkPermission();
        } else {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    @Override
    public void onPositionChange() {
    }

    /**
     * Browser-only items: media exclusion follows the preference and the folder's marker, and
     * paste appears when Util allows pasting into this folder. Show-playing appears in both modes
     * while audio is active.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!isPicker) {
            if (getPreferenceHelper().isMediaExclusionEnabled()) {
                menu.findItem(R.id.menu_media_exclusion).setVisible(true);
                menu.findItem(R.id.menu_media_exclusion).setChecked(excludeFromMedia);
            } else {
                menu.findItem(R.id.menu_media_exclusion).setVisible(false);
            }

            if (Util.canPaste(currentDir)) {
                menu.findItem(R.id.menu_paste).setVisible(true);
            } else {
                menu.findItem(R.id.menu_paste).setVisible(false);
            }
        }

        menu.findItem(R.id.menu_show_playing).setVisible(isPlayingInvisible());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (adapter != null) { // this method will call when activity create. So at this time adapter may be not defined
            adapter.getFilter().filter(newText);
        }
        return true;
    }

    /**
     * Filtering already happened as the text changed, so submit only hides the keyboard.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // hide keyboard
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        return true;
    }

    @Override
    public void onRemoveFileListEntry(FileListEntry file) {

    }

    /**
     * Handle the result of the storage permission being granted by the user
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // On grant, lists the start folder and unlocks the orientation locked by checkPermission;
        // on denial, shows StoragePermissionsDialog, committed with state loss allowed because
        // this result can arrive after state is saved.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    currentDir = getPreferenceHelper().getStartDir();
                    listContents(currentDir);

                    Helper.unlockOrientation(this);
                } else {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    StoragePermissionsDialog permDialog = new StoragePermissionsDialog();
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    permDialog.setPermissionDialogListener(this);
                    ft.add(permDialog, "loading").addToBackStack(null).commitAllowingStateLoss();
                }

                return;
            }
        }
    }

    /**
     * Refreshes the adapter when metadata settings changed in SettingsActivity, registers the
     * loadlist receiver, and handles a pending request flagged under "loadlist" in preferences,
     * clearing the flag before relisting.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Analytics.sendScreenName("Open");

        boolean cacheMetadata = SettingsActivity.isCacheMetadata(this);
        if (mCacheMetadata != cacheMetadata) {
            mCacheMetadata = cacheMetadata; //update adapter if settings change
            adapter.notifyDataSetChanged();
        }

        boolean usePerformerInName = SettingsActivity.isUseMetadataInName(this);
        if (mUseMetadataInName != usePerformerInName) {
            mUseMetadataInName = usePerformerInName; //update adapter if settings change
            adapter.setUseMetadataInName(mUseMetadataInName);
            adapter.notifyDataSetChanged();
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(updateListReceiver, new IntentFilter("loadlist"));
        SharedPreferences preferencesForUpdateTracks = PreferenceManager.getDefaultSharedPreferences(this);
        boolean unregister = preferencesForUpdateTracks.getBoolean("loadlist", false);
        String sourcePath = preferencesForUpdateTracks.getString("source_path", null);
        String destinationPath = preferencesForUpdateTracks.getString("destination_path", null);
        if (unregister) {
            SharedPreferences.Editor preferencesEdit = preferencesForUpdateTracks.edit();
            preferencesEdit.putBoolean("loadlist", false);
            preferencesEdit.apply();
            if (sourcePath != null) {
                updateListAndPlaylist(sourcePath, destinationPath);
            } else {
                updateListAndPlaylist();
            }
        }
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
    }

    /**
     * Packs everything onCreate restores: the folder, the adapter's original list, the search
     * text, the pick label, settings, scroll position, the pending SD operation, the paste list
     * and the path-bar mode.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        String searchString = null;
        if (mSearchView != null) {
            searchString = mSearchView.getQuery().toString();
        }

        int firstVisibleRow = lm.findFirstVisibleItemPosition();
        String pickDir = null;
        if (isPicker) {
            pickDir = tvPickPath.getText().toString();
        }
        BundleOpenFileContainer container = new BundleOpenFileContainer(currentDir, adapter.getOriginalList(), searchString,
                pickDir, mCacheMetadata, mUseMetadataInName,
                firstVisibleRow, oparrayList, oppathe, oppathe1, operation, Util.getFilesToPaste(), Util.getPasteMode(), mPathBar.isManualMode());
        return container;
    }

    /**
     * Publishes this instance through App as picker or browser; onDestroy clears it.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (isPicker) {
            App.pickerActivity = this;
        } else {
            App.browserActivity = this;
        }
    }

    /**
     * The browser saves its current folder as the last folder; pickers do not.
     */
    @Override
    protected void onStop() {
        if (!isPicker) {

            getPreferenceHelper().saveLastDir(currentDir.getAbsolutePath());
        }
        super.onStop();

    }

    /**
     * Only an upward swipe on the small player is handled; it expands the big panel.
     */
    @Override
    public void onSwipe(int direction) {
        switch (direction) {
            case PlayerFragment.SWIPE_UP: // swipe up
                mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                break;

            default:
                break;
        }
    }

    /**
     * When an entry's data changes, refreshes player info and the cover if it is the playing file,
     * then redraws that row only if it lies between the first and last visible positions.
     */
    @Override
    public void onUpdateFileListEntry(String filePath) {
        String playingFileName = mAudioWrapper.getFileName();
        if (playingFileName != null && playingFileName.equals(filePath)) {
            mPlayerFragment.setFileInfo();
            mPlayerBigFragment.setFileInfo();

            setImageBitmap(mAudioWrapper.getCurrentFile().getMetadata());
        }

        int i = 0;
        int firstVisibleListViewRow = lm.findFirstVisibleItemPosition();
        int lastVisibleListViewRow = lm.findLastVisibleItemPosition();

        for (FileListEntry curFile : adapter.getList()) {
            if (curFile.getFile().getAbsolutePath().equals(filePath)) {
                if (!(firstVisibleListViewRow > i || lastVisibleListViewRow < i)) {
                    updateItemAtPosition(i);
                }
                break;
            }
            i++;
        }
    }

    /**
     * Toggles pause and resume for the row already in play; any other row clears all marks and
     * starts a new playlist from the current list at that position.
     */
    public void playOnClickHandler(int position) {
        FileListEntry listItem = adapter.getList().get(position);
        if (listItem.isPlaying()) {
            mAudioWrapper.pause();
        } else if (listItem.isPaused()) {
            mAudioWrapper.play();
        } else {
            for (FileListEntry fileListEntry : adapter.getList()) {
                fileListEntry.setPlaying(false);
                fileListEntry.setPaused(false);
            }
            invalidateList();
            mAudioWrapper.setPlayFile(adapter.getList(), position);
        }
    }

    /**
     * Re-posts itself until the RecyclerView is not computing layout, because notifying the
     * adapter during layout makes RecyclerView throw.
     */
    protected void postAndNotifyAdapter(final Handler handler, final RecyclerView recyclerView, final RecyclerView.Adapter adapter) {
        handler.post(
                new Runnable() {
                    public void run() {
                        if (!recyclerView.isComputingLayout()) {
                            adapter.notifyDataSetChanged();
                            updateVisibleItems();
                        } else {
                            postAndNotifyAdapter(handler, recyclerView, adapter);
                        }
                    }
                }
        );
    }

    /**
     * Relists the current folder through the path bar.
     */
    public void refresh() {
        listContents(currentDir);
    }

    /**
     * The new path joins the current folder and the name, so /music and b.wav give /music/b.wav.
     */
    public void rename(final File oldFile, final String newFileName) {

        // if/else block checks for case in which played audio file is renamed.
        // If that is the case, then stop the audio play and perform rename operation.

        if (mAudioWrapper.isPlaying() || mAudioWrapper.isPaused()) {
            if ((!oldFile.isDirectory() && oldFile.getAbsolutePath().equals(
                    mAudioWrapper.getCurrentFile().getFile().getAbsolutePath())) || (
                    oldFile.isDirectory() && mAudioWrapper.getCurrentFile().getFile().
                            getAbsolutePath().contains(oldFile.getAbsolutePath()))) {
                mAudioWrapper.stop();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fmHelper.rename(OpenMode.FILE, oldFile.getAbsolutePath(), currentDir + "/" + newFileName, OpenFileActivity.this);
                    }
                }, 300);
                return;
            }
        }

        fmHelper.rename(OpenMode.FILE, oldFile.getAbsolutePath(), currentDir + "/" + newFileName, OpenFileActivity.this);
    }

    /**
     * Protected entries show the access-denied dialog, folders are listed and files go to
     * doFileAction.
     */
    void select(File selectedFileOrDir) {
        if (Util.isProtected(selectedFileOrDir)) {
            showFolderProtectedMessage(selectedFileOrDir);
        } else if (selectedFileOrDir.isDirectory()) {
            listContents(selectedFileOrDir);
        } else {
            doFileAction(selectedFileOrDir);
        }
    }

    /**
     * Checks every row in the current list and shows its size as the selection count, redrawing
     * the whole list.
     */
    public void selectAll() {
        for (FileListEntry file : adapter.getList()) {
            file.setChecked(true);
        }

        if (mCurrentActionMode != null) {
            mCurrentActionMode.setTitle(getString(R.string.selected_count, adapter.getList().size()));
            mCurrentActionMode.invalidate();
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Receives a finished listing: commits currentDir, prunes cache rows for files no longer
     * present and refills files. With a search query the filter redraws the list; otherwise it
     * redraws, loads visible metadata and scrolls to the held row or the top. Synchronized so
     * listings cannot interleave on this instance.
     */
    public synchronized void setCurrentDirAndChilren(File thisdir, FileListing fl) {
        mFolderUpdating = false;
        currentDir = thisdir;

        List<FileListEntry> children = fl.getChildren();
        excludeFromMedia = fl.isExcludeFromMedia();

        if (mCacheMetadata) {
            CacheDBHelper databaseHelper = CacheDBHelper.getInstance();
            ArrayList<String> fileList = new ArrayList<>();

            for (FileListEntry entry : children) {
                fileList.add(entry.getName());
            }

            // Removes cached metadata for this folder whose names are not in the new listing.
            databaseHelper.deleteAllFromFolderNotInList(thisdir.getAbsolutePath(), fileList);
        }

        // Refilled in place, keeping the same list object shared with the adapter and the retained
        // container.
        files.clear();
        files.addAll(children);
        adapter.setList(files);

        String searchString = "";
        if (mSearchView != null) {
            searchString = mSearchView.getQuery().toString();
        }

        if (!TextUtils.isEmpty(searchString)) {
            adapter.getFilter().filter(searchString);
        } else {
            adapter.notifyDataSetChanged();
            updateVisibleItems();

            if (holdingFirstVisibleEntry != null) {
                int i = 0;
                for (FileListEntry fileListEntry : adapter.getList()) {
                    // Compared by reference, so the row is found only if the listing reuses the
                    // same entry object.
                    if (fileListEntry == holdingFirstVisibleEntry) {
                        lm.scrollToPosition(i);
                        break;
                    }
                    i++;
                }
                holdingFirstVisibleEntry = null;
            } else {
                lm.scrollToPosition(0);
            }
        }

        // Runs after the scrolls above, so a pending target from onFrameClick wins over the
        // default position.
        if (mEntryToShow != null) {
            int position = getCurEntryPositionInFileList(mEntryToShow);
            if (position != -1) {
                lm.scrollToPositionWithOffset(position, 0);
            }
            mEntryToShow = null;
        }

        // Consumes the flag set by updateListAndPlaylist, giving the player the freshly listed
        // entries.
        if (isUpdatePlaylist()) {
            mAudioWrapper.updatePlaylist(adapter.getList());
            setUpdatePlaylist(false);
        }

    }

    /**
     * Sizes album art to the frame. Without the blurred view the width is the frame width and the
     * height follows the art's aspect ratio; with it, the height is the frame height minus two 18
     * dp margins and the width follows the aspect. A 600 px frame at 2 px per dp gives 600 − 72 =
     * 528. Missing art or metadata hides the cover.
     */
    @Override
    public void setImageBitmap(Metadata fileMetadata) {
        if (fileMetadata != null) {
            byte[] imageByte = fileMetadata.getAlbumArt();
            int imageWidth = mFilesImageFrame.getMeasuredWidth();
            int imageHeight = mFilesImageFrame.getMeasuredHeight();
            int frameMargin = (int) FMHelper.convertDpToPixel(18.0f * 2, this);

            if (imageByte != null) {

                mSongImageView.setVisibility(View.VISIBLE);

                if (mBluredImage == null) {
                    int height = Helper.getBitmapHeightFromWidth(imageWidth, imageByte);
                    Log.d(TAG, "new set album calc image width = " + imageWidth + " height = " + height);
                    mSongImageView.setImageBitmap(fileMetadata.getAlbumArtFullBitmap(imageWidth, height));
                    mSongImageView.getLayoutParams().height = height;
                    mSongImageView.requestLayout();
                } else {
                    int height = imageHeight - frameMargin;
                    int width = Helper.getBitmapWidthFromHeight(height, imageByte);
                    Log.d(TAG, "new set album calc image width = " + width + " height = " + height);
                    mSongImageView.setImageBitmap(fileMetadata.getAlbumArtFullBitmap(width, (height)));
                    mSongImageView.getLayoutParams().height = height;
                    mSongImageView.getLayoutParams().width = width;
                }
            } else {
                mSongImageView.setVisibility(View.INVISIBLE);
            }
        } else {
            mSongImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Loads a folder without recording a folder being left.
     */
    public void setListContents(File directory) {
        setListContents(directory, null);
    }

    /**
     * Starts the background listing for an unprotected directory: pickers that are not file
     * pickers update the label at once, newDir records the request, and mFolderUpdating blocks
     * isFileVisible until the Finder finishes.
     */
    public void setListContents(File newCurrentDir, File fromCurrentDir) {
        if (newCurrentDir.isDirectory()) {
            if (!Util.isProtected(newCurrentDir)) {
                if (this.isPicker && !isFilePicker) //take folder
                    setPickDir(newCurrentDir);
                if (fromCurrentDir != null) {
                    previousOpenDirChild = new File(fromCurrentDir.getAbsolutePath()); // clone state to make it not be affected back
                } else {
                    previousOpenDirChild = null;
                }

                this.newDir = newCurrentDir.getAbsolutePath();
                mFolderUpdating = true;

                // The Finder gets the folder and the cache setting, plus whether the big player
                // panel is expanded.
                new Finder(this, mSlidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new FinderInputData(newCurrentDir, mCacheMetadata));

            }
        }
    }

    public void setUpdatePlaylist(boolean mUpdatePlaylist) {
        this.mUpdatePlaylist = mUpdatePlaylist;
    }

    public void spaceOnClickHandler(View v) {
    }

    /**
     * Relists the current folder.
     */
    @Override
    public void updateList() {
        listContents(currentDir);
    }

    /**
     * Flags a playlist refresh only while audio is active, then relists; the flag is consumed when
     * the listing arrives.
     */
    public void updateListAndPlaylist() {
        if (mAudioWrapper.isPlaying() || mAudioWrapper.isPaused()) {
            setUpdatePlaylist(true);
        }

        listContents(currentDir);
    }

    /**
     * After a copy or move, rebuilds the playlist only when the playing file's folder is the
     * source or destination. If that folder is on screen, the next listing supplies the playlist;
     * otherwise the folder is scanned and each supported audio name becomes an entry.
     */
    public void updateListAndPlaylist(String sourcePath, String destinationPath) {
        boolean updatePlaylist = false;
        String updatePlaylistDir = null;

        if (mAudioWrapper.isPlaying() || mAudioWrapper.isPaused()) {
            String playingFileDir = mAudioWrapper.getCurrentFile().getFile().getParent();

            // The source folder is checked first, so when source and destination are the same
            // folder it is chosen as the source.
            if (playingFileDir.equals(sourcePath)) {
                updatePlaylist = true;
                updatePlaylistDir = sourcePath;
            } else if (destinationPath != null && playingFileDir.equals(destinationPath)) {
                updatePlaylist = true;
                updatePlaylistDir = destinationPath;
            }

            if (updatePlaylist) {
                if (!updatePlaylistDir.equals(currentDir.getAbsolutePath())) {
                    ArrayList<FileListEntry> list = new ArrayList<>();
                    File dir = new File(updatePlaylistDir);
                    String[] fileList = dir.list();

                    for (String fileName : fileList) {
                        File file = new File(dir.getAbsolutePath() + File.separator + fileName);

                        if (SoundFactory.isFilenameSupported(fileName)) {
                            FileListEntry entry = new FileListEntry(file.getAbsolutePath(), file.length());
                            list.add(entry);
                        }
                    }

                    mAudioWrapper.updatePlaylist(list);
                } else {
                    setUpdatePlaylist(true);
                }
            }
        }

        // The visible folder is relisted in every case, whether or not the playlist changed.
        listContents(currentDir);
    }

}
