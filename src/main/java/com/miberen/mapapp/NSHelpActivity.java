/*
 * Shows the bundled help as HTML in a web view, with an expandable index in a right-side drawer,
 * font size buttons in the action bar, and two ways to print the help PDF. On creation, a
 * background task unzips the help archive for the device language from the assets into the cache
 * directory. Back on the main thread, it reads index.csv into groups for the IndexAdapter and
 * loads help.html, at an anchor if the launching intent passed one. Clicking an index row reloads
 * the same base URL with that row's anchor and closes the drawer. The font size level is read from
 * the activity's preferences in onCreate and written back in onPause.
 */
package com.miberen.mapapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import androidx.core.view.ActionProvider;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.PrefsHelper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Basic help feature activity.
 */
public class NSHelpActivity extends AppCompatActivity implements ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener {

    /**
     * One parsed line of index.csv in the form title;anchor;level, where level 0 marks a group
     * heading and any other level a child row under it.
     */
    private static class HelpEntry {
        final String title;
        final String anchor;
        final int level;

        HelpEntry(String line) {
            // Example: "Maps;maps;0" splits into title "Maps", anchor "maps" and level 0. A line
            // with fewer than three fields throws here, and a non-numeric level throws from
            // parseInt; loadIndex catches both.
            String[] lineParts = line.split(";");

            // Aus dem Inhalt der einzelnen Zeile werden die Werte rausgezogen.
            this.title = lineParts[0];
            this.anchor = lineParts[1];
            this.level = Integer.parseInt(lineParts[2]);
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            // Gives "title (anchor)", for example "Maps (maps)".
            return new StringBuilder(title).append(" (").append(anchor).append(")").toString();
        }
    }

    /**
     * Action bar view with minus and plus buttons and a percentage label. It changes the web
     * view's default font size in whole steps of fontSizeStep around defaultFontSize, using the
     * activity's fontSizeLevel as the shared counter that onPause persists.
     */
    private class FontSizeActionProvider extends ActionProvider {

        private ImageButton decButton;
        private ImageButton incButton;
        private TextView sizeLabel;
        /**
         * The "###%" pattern multiplies by 100 and appends a percent sign, so a scaling of 1.25
         * shows as 125%.
         */
        private DecimalFormat percentFormat;

        FontSizeActionProvider(Context context) {
            super(context);
            percentFormat = new DecimalFormat("###%");
        }

        /**
         * The click handlers move the level by one only while it is at least -1 (minus) or at most
         * 1 (plus), so the level stays within -2 to 2. The buttons are disabled at those ends to
         * match.
         */
        private void updateButtons() {
            decButton.setEnabled(fontSizeLevel >= -1);
            incButton.setEnabled(fontSizeLevel <= 1);
        }

        /**
         * Example: with a default font size of 16, the step is 4, so level -2 gives 8 (label 50%)
         * and level 2 gives 24 (label 150%). The int cast drops any fractional part of the size.
         */
        private void setFontSize(int level) {
            int fs = (int) (defaultFontSize + level * fontSizeStep);
            webView.getSettings().setDefaultFontSize(fs);

            float scaling = (float) fs / defaultFontSize;
            sizeLabel.setText(percentFormat.format(scaling));

            updateButtons();
        }

        /*
         * (non-Javadoc)
         * @see androidx.core.view.ActionProvider#onCreateActionView()
         */
        @Override
        public View onCreateActionView() {
            // The inflater is cloned into a Theme_AppCompat wrapper so the inflated buttons and
            // label are styled by that theme.
            LayoutInflater inflater = getLayoutInflater();
            inflater = inflater.cloneInContext(new ContextThemeWrapper(
                    NSHelpActivity.this, R.style.Theme_AppCompat));
            View v = inflater.inflate(R.layout.ns_actionprovider_fontsize, null);
            sizeLabel = (TextView) v.findViewById(R.id.tv_font_size);
            decButton = (ImageButton) v.findViewById(R.id.bt_font_dec);
            decButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // At -2 a further press does nothing; the button is normally already disabled
                    // there by updateButtons.
                    if (fontSizeLevel < -1) {
                        return;
                    }

                    fontSizeLevel--;
                    setFontSize(fontSizeLevel);
                }
            });
            incButton = (ImageButton) v.findViewById(R.id.bt_font_inc);
            incButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // At 2 a further press does nothing, mirroring the lower bound of the minus
                    // button.
                    if (fontSizeLevel > 1) {
                        return;
                    }

                    fontSizeLevel++;
                    setFontSize(fontSizeLevel);
                }
            });
            // Applies the restored level as soon as the view exists, so the web view and label
            // show the saved size before any click.
            setFontSize(fontSizeLevel);
            return v;
        }
    }

    /**
     * A level-0 index line plus the entries that followed it. The children list stays null until
     * loadIndex adds the first child.
     */
    static class HelpGroup {
        final String title;
        final String anchor;

        HelpGroup(String title, String anchor) {
            this.title = title;
            this.anchor = anchor;
        }

        ArrayList<HelpEntry> children;
    }

    /**
     * Adapter over the parsed groups. Group rows show the group title and child rows the entry
     * title; ids are simply the positions.
     */
    private static class IndexAdapter extends BaseExpandableListAdapter {

        class IndexViewHolder {
            TextView label;
        }

        private final LayoutInflater inflater;

        private final ArrayList<HelpGroup> groups;

        private Resources resources;

        /**
         * Creates the adapter.
         * 
         * @param context
         * @param inflater
         * @param groups
         */
        protected IndexAdapter(Context context, LayoutInflater inflater,
                               ArrayList<HelpGroup> groups) {
            this.inflater = inflater;
            this.groups = groups;
            this.resources = context.getResources();
        }

        /*
         * (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getChild(int, int)
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groups.get(groupPosition).children.get(childPosition);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getChildId(int, int)
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.BaseExpandableListAdapter#getChildTypeCount()
         */
        @Override
        public int getChildTypeCount() {
            return 1;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getChildView(int, int,
         * boolean,
         * android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

            // Child rows use their own layout, whose root is the TextView itself; the holder
            // caches it in the view's tag for reuse.
            HelpEntry child = groups.get(groupPosition).children.get(childPosition);

            IndexViewHolder vh = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.ns_help_index_item_level_2,
                        parent, false);
                vh = new IndexViewHolder();
                vh.label = (TextView) convertView;
                convertView.setTag(vh);
            } else {
                vh = (IndexViewHolder) convertView.getTag();
                if (vh == null) {
                    vh = new IndexViewHolder();
                    convertView.setTag(vh);
                }
            }
            vh.label.setText(child.title);

            return convertView;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getChildrenCount(int)
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            HelpGroup hg = groups.get(groupPosition);
            // A group with no following entries still has null children, so this reports zero
            // instead of dereferencing it.
            if (hg.children == null) {
                return 0;
            }

            return hg.children.size();
        }

        /*
         * (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getGroup(int)
         */
        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getGroupCount()
         */
        @Override
        public int getGroupCount() {
            return groups != null ? groups.size() : 0;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getGroupId(int)
         */
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean,
         * android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {

            IndexViewHolder vh = null;
            if (convertView == null) {
                // Group rows use a different layout than children, inflated without a parent; the
                // root view is again the label.
                convertView = inflater.inflate(R.layout.ns_help_index_item, null);
                vh = new IndexViewHolder();
                vh.label = (TextView) convertView;
                convertView.setTag(vh);
            } else {
                vh = (IndexViewHolder) convertView.getTag();
                if (vh == null) {
                    vh = new IndexViewHolder();
                    convertView.setTag(vh);
                }
            }

            HelpGroup group = (HelpGroup) getGroup(groupPosition);
            vh.label.setText(group.title);

            return convertView;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#hasStableIds()
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        /*
         * (non-Javadoc)
         * @see
         * android.widget.ExpandableListAdapter#isChildSelectable(int, int)
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Cache folder holding the extracted help files; set by showHelpFile once extraction has
     * finished, and used by openHelpPdf.
     */
    private java.io.File helpDir;
    /**
     * File URL of help.html; the index handlers append "#" and an anchor to it.
     */
    private String baseUrl;
    private WebView webView;
    private ExpandableListView indexList;
    private DrawerLayout drawerLayout;
    private IndexAdapter indexAdapter;
    private java.io.File htmlFile;
    private MenuItem menuItem;
    /**
     * The web view's default font size read in onCreate; all font levels are computed from it, not
     * from the current size.
     */
    private int defaultFontSize;
    private float fontSizeStep;
    /**
     * Current font step, kept between -2 and 2 by the action provider and stored under "ft.sz_n".
     */
    private int fontSizeLevel;

    /**
     * Prefers an archive named after the default locale's language, for example help_de.zip for
     * German, if the help asset folder lists it. If listing fails or there is no such archive, it
     * falls back to help/help.zip, and a failure to open that is thrown to the caller.
     */
    private InputStream openHelpZip() throws IOException {
        AssetManager am = this.getApplicationContext().getAssets();
        String prefAssetName = new StringBuilder("help_").append(java.util.Locale.getDefault().getLanguage()).append(".zip").toString();
        try {
            List<String> helpAssetList = Arrays.asList(am.list("help"));
            if (helpAssetList.contains(prefAssetName)) {
                return am.open("help/" + prefAssetName);
            }
        } catch (IOException e) {
            AppLog.logException(e);
        }
        return am.open("help/help.zip");
    }

    /**
     * Loading the index file to display in the GUI.
     * 
     * @param indexFile
     */
    private void loadIndex(final File indexFile) {
        LayoutInflater inflater = getLayoutInflater();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(indexFile));
            String line = null;
            ArrayList<HelpGroup> groups = new ArrayList<HelpGroup>();
            HelpGroup group = null;
            while ((line = br.readLine()) != null) {
                HelpEntry entry = new HelpEntry(line);

                // Lines are read in order: a level-0 line starts a new group, and every other line
                // is appended to the most recent group. The file must therefore begin with a
                // level-0 line.
                if (entry.level == 0) {
                    group = new HelpGroup(entry.title, entry.anchor);
                    groups.add(group);
                } else {
                    if (group != null && group.children == null) {
                        group.children = new ArrayList<HelpEntry>();
                    }
                    group.children.add(entry);
                }
            }
            // Listeners are attached here, but baseUrl is only set afterwards in showHelpFile.
            // Both run in the same main-thread call, so no click can arrive before baseUrl exists.
            indexAdapter = new IndexAdapter(this, getLayoutInflater(), groups);
            indexList.setAdapter(indexAdapter);
            indexList.setOnChildClickListener(this);
            indexList.setOnGroupClickListener(this);
            // Every group is expanded up front. The animated overload needs API 14, so older
            // releases use the plain call.
            for (int i = 0; i < groups.size(); i++) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    indexList.expandGroup(i);
                } else {
                    indexList.expandGroup(i, true);
                }
            }
        } catch (Exception e) {
            // A read or parse failure is only logged; the index stays empty while the help page
            // still loads.
            AppLog.logException(e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    AppLog.logException(e);
                }
            }
        }
    }

    /**
     * Opens the help PDF either in the print dialog or with the system print service.
     */
    private void openHelpPdf(final boolean withPrintFeature) {
        // Expects help.pdf among the files extracted from the archive; if it is absent, only a
        // toast naming the file appears.
        File helpFile = new File(helpDir, "help.pdf");
        if (!helpFile.exists()) {
            Toast.makeText(
                    this,
                    StringFormatter
                            .getFormattedString(this, R.string.O_does_not_exist, helpFile.getName()),
                    Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        // True comes from menu item 5 and opens PrintDialogActivity; false comes from item 4 and
        // uses the system print service.
        if (withPrintFeature) {
            openPdfInPrintDialog(helpFile);
        } else {
            printPdf(helpFile);
        }
    }

    /**
     * Opens the help pdf in the {@link PrintDialogActivity} Activity.
     * 
     * @param pdfFile
     */
    private void openPdfInPrintDialog(final File pdfFile) {
        // Hands the PDF to PrintDialogActivity as a file URI with the PDF MIME type, and passes
        // the app name in the "title" extra.
        Uri uri = Uri.fromFile(pdfFile);
        Intent intent = new Intent(this, PrintDialogActivity.class);
        intent.setDataAndType(uri, "application/pdf");
        intent.putExtra("title", getString(R.string.app_name));
        startActivity(intent);
    }

    /**
     * Print the pdf.
     * 
     * @param pdfFile
     */
    @SuppressLint("NewApi")
    private void printPdf(final File pdfFile) {
        // Use the print system service
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);

        // Define the print attributes: monochrome on A4
        PrintAttributes.Builder attributeBuilder = new PrintAttributes.Builder();
        attributeBuilder.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME);
        attributeBuilder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
        PrintAttributes attributes = attributeBuilder.build();

        // The adapter streams an already rendered PDF instead of drawing pages, so layout only
        // reports document info and write copies the file.
        printManager.print(getString(R.string.Help), new PrintDocumentAdapter() {

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                                 LayoutResultCallback callback, Bundle metadata) {
                // Layout honours cancellation. Otherwise it reports a document with a fixed page
                // count and passes true, telling the framework the layout changed so it goes on to
                // request a write.
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                } else {
                    callback.onLayoutFinished(
                            new PrintDocumentInfo.Builder(NSHelpActivity.this
                                    .getString(R.string.Help))
                                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                                    .setPageCount(6).build(), true);
                }
            }

            @Override
            public void onWrite(final PageRange[] pages, final ParcelFileDescriptor destination,
                                final CancellationSignal cancellationSignal, final WriteResultCallback callback) {

                InputStream in = null;
                OutputStream out = null;
                try {
                    in = new FileInputStream(pdfFile);
                    out = new FileOutputStream(destination.getFileDescriptor());

                    final byte[] buf = new byte[4096];
                    int bytesRead;

                    // Copies the file in 4096-byte chunks into the descriptor supplied by the
                    // print framework, then reports that all pages were written.
                    while ((bytesRead = in.read(buf)) > 0) {
                        out.write(buf, 0, bytesRead);
                    }

                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (FileNotFoundException ee) {
                    AppLog.logException(ee);
                } catch (Exception e) {
                    AppLog.logException(e);
                } finally {
                    try {
                        in.close();
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }, attributes);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ExpandableListView.OnChildClickListener#onChildClick
     * (android.widget.ExpandableListView, android.view.View, int, int, long)
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Builds baseUrl#anchor for the clicked entry, loads it and closes the drawer. Returning
        // true marks the click as handled.
        HelpEntry entry = (HelpEntry) indexAdapter.getChild(groupPosition, childPosition);

        StringBuilder sb = new StringBuilder(baseUrl);
        sb.append("#").append(entry.anchor);

        webView.loadUrl(sb.toString());

        drawerLayout.closeDrawer(Gravity.RIGHT);

        return true;
    }

    /*
     * (non-Javadoc)
     * @see androidx.fragment.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ns_help);

        webView = (WebView) findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        // Built-in zoom is off; text size changes only through the font size action provider.
        settings.setBuiltInZoomControls(false);
        webView.setWebViewClient(new WebViewClient() {

            /*
             * (non-Javadoc)
             * @see
             * android.webkit.WebViewClient#onPageFinished(android.webkit.
             * WebView, java.lang.String)
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The web view is made visible only once a page has finished loading.
                view.setVisibility(View.VISIBLE);
            }
        });

        defaultFontSize = settings.getDefaultFontSize();
        // The step is a quarter of the default size, so each level shifts the text by 25 percent
        // of the default.
        fontSizeStep = defaultFontSize / 4f;
        // These are activity-private preferences; onPause writes the same key back.
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        fontSizeLevel = prefs.getInt("ft.sz_n", 0);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The ARGB value 0x33000000 is black at alpha 0x33 (about 20 percent), dimming the content
        // behind the open drawer.
        drawerLayout.setScrimColor(0x33000000);
        indexList = (ExpandableListView) findViewById(R.id.index_list);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        Bundle extras = getIntent().getExtras();
        // Optional anchor from the launching intent. When present, the first page load jumps to
        // it.
        final String anchorId = extras == null ? null : extras.getString("helpAnchorId");

        // Extraction runs off the main thread in doInBackground. onPostExecute then touches the
        // views and fields on the main thread.
        new AsyncTask<Void, Void, File>() {

            protected File extractHelpZip(Void... params) {
                File cacheRootDir = AppHelper.getCacheRootDir(getApplicationContext());

                // The archive is unpacked again each time the activity is created, and
                // FileOutputStream overwrites earlier copies of the same names.
                File helpDir = new File(cacheRootDir, "help");
                if (!helpDir.exists()) {
                    helpDir.mkdir();
                }

                ZipInputStream zis = null;
                byte[] buffer = new byte[8192];
                try {
                    zis = new ZipInputStream(openHelpZip());
                    ZipEntry ze = null;
                    // Entry names are resolved relative to helpDir. Directory entries become
                    // folders, and file entries are copied through one shared 8 KB buffer.
                    while ((ze = zis.getNextEntry()) != null) {
                        File entryFile = new File(helpDir, ze.getName());
                        if (ze.isDirectory()) {
                            entryFile.mkdir();
                            continue;
                        }

                        FileOutputStream fos = null;
                        BufferedOutputStream bufOut = null;

                        try {
                            fos = new FileOutputStream(entryFile);

                            bufOut = new BufferedOutputStream(fos, buffer.length);
                            int len;
                            // The read returns -1 at the end of the current entry, not of the
                            // whole archive, so each file receives only its own bytes.
                            while ((len = zis.read(buffer, 0, buffer.length)) != -1) {
                                bufOut.write(buffer, 0, len);
                            }
                        } finally {
                            if (bufOut != null) {
                                bufOut.flush();
                                bufOut.close();
                            }
                            if (fos != null) {
                                fos.flush();
                                fos.close();
                            }
                        }
                    }
                } catch (IOException e) {
                    AppLog.logException(e);
                } finally {
                    if (zis != null) {
                        try {
                            zis.close();
                        } catch (IOException e) {
                            AppLog.logException(e);
                        }
                    }
                }

                // The folder is returned even if extraction stopped with a logged error;
                // showHelpFile then logs whatever file it cannot read.
                return helpDir;
            }

            protected void showHelpFile(File helpDir) {
                try {
                    // Stored in the activity field so openHelpPdf can find help.pdf later.
                    NSHelpActivity.this.helpDir = helpDir;

                    File indexFile = new File(helpDir, "index.csv");
                    loadIndex(indexFile);

                    htmlFile = new File(helpDir, "help.html");
                    // Turns the local path into a file URL that the initial load and both index
                    // click handlers extend with anchors.
                    baseUrl = htmlFile.toURL().toString();

                    StringBuilder sb = new StringBuilder(baseUrl);

                    if (anchorId != null) {
                        sb.append("#").append(anchorId);
                    }

                    if (webView != null) {
                        webView.loadUrl(sb.toString());
                    }
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }

            /*
             * (non-Javadoc)
             * @see android.os.AsyncTask#doInBackground(Params[])
             */
            @Override
            protected File doInBackground(Void... params) {
                return extractHelpZip(params);
            }

            /*
             * (non-Javadoc)
             * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
             */
            @Override
            protected void onPostExecute(File helpDir) {
                showHelpFile(helpDir);
            }
        }.execute();
    }

    /*
     * (non-Javadoc)
     * @see
     * androidx.appcompat.app.AppCompatActivity#onCreateOptionsMenu(android
     * .view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item ids form the contract with onOptionsItemSelected: 2 hosts the font size
        // provider, 1 toggles the index drawer, 4 prints through the system service and 5 opens
        // PrintDialogActivity.
        MenuItem miFonts = menu.add(Menu.NONE, 2, Menu.NONE, "Fonts");
        MenuItemCompat.setShowAsAction(miFonts, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setActionProvider(miFonts, new FontSizeActionProvider(this));

        MenuItem miIndex = menu.add(Menu.NONE, 1, Menu.NONE, R.string.index);
        miIndex.setIcon(R.drawable.ic_format_list_numbered_white_24dp);
        MenuItemCompat.setShowAsAction(miIndex, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);


        // The print item relies on PrintManager, which exists from API 19; this matches the NewApi
        // suppression on printPdf.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 4, Menu.NONE, R.string.print), MenuItemCompat.SHOW_AS_ACTION_NEVER);
        }

        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 5, Menu.NONE, R.string.google_cloud_print), MenuItemCompat.SHOW_AS_ACTION_NEVER);

        return super.onCreateOptionsMenu(menu);
    }

    /*
     * (non-Javadoc)
     * @see
     * android.widget.ExpandableListView.OnGroupClickListener#onGroupClick(android
     * .widget.ExpandableListView, android.view.View, int, long)
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Works like onChildClick, using the group's own anchor. Returning true also keeps the
        // list from collapsing or expanding the group on click, so all groups stay expanded.
        HelpGroup group = (HelpGroup) indexAdapter.getGroup(groupPosition);

        StringBuilder sb = new StringBuilder(baseUrl);
        sb.append("#").append(group.anchor);

        webView.loadUrl(sb.toString());
        drawerLayout.closeDrawer(Gravity.RIGHT);
        return true;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;

        switch (keyCode) {
            // Back first closes an open index drawer; only a press with the drawer closed leaves
            // the screen, with a fade transition.
            case KeyEvent.KEYCODE_BACK:
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                } else {
                    finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }

        return ret;
    }

    /*
     * (non-Javadoc)
     * @see
     * androidx.appcompat.app.AppCompatActivity#onOptionsItemSelected(android
     * .view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like Back, but finishes without the fade transition.
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                } else {
                    finish();
                }
                break;
            case 1:
                // The index item toggles the right-side drawer that holds the expandable list.
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                } else {
                    drawerLayout.openDrawer(Gravity.RIGHT);
                }
                break;
            case 3:
                MenuItemCompat.expandActionView(menuItem);
                break;
            case 4:
                openHelpPdf(false);
                break;
            case 5:
                openHelpPdf(true);
                break;
            case 6:
                if (htmlFile != null) {
                    Uri uri = Uri.fromFile(htmlFile);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setDataAndType(uri, "text/html");
                    startActivity(intent);
                }
                break;
            default:
                ret = false;
        }


        return ret;
    }

    /*
     * (non-Javadoc)
     * @see androidx.fragment.app.FragmentActivity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();

        // The level is saved each time the activity pauses, so the next onCreate restores the same
        // text size.
        SharedPreferences.Editor edit = getPreferences(Activity.MODE_PRIVATE).edit();
        edit.putInt("ft.sz_n", fontSizeLevel);
        PrefsHelper.applyEditor(edit);
    }
}
