/*
 * Lists the layered wallpapers stored by ParallaxDbHelper in a two-column grid and lets the user
 * apply one as a live wallpaper, open it for editing, or select several and delete them along with
 * their files. The list wallpapers and the Boolean list selections are kept index-aligned, and
 * selectedCount tracks how many entries of selections are true. The adapter, the header buttons
 * and the delete dialog all read and write these shared fields. Applying a wallpaper passes its
 * layer paths through static fields of ParallaxRenderer or ParallaxRenderer2, and onActivityResult
 * copies them into WallpaperUtils and clears them once the launched screen returns.
 */
package com.galderia.mahadevmahakalwallpaper;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.galderia.mahadevmahakalwallpaper.utils.ParallaxDbHelper;
import com.galderia.mahadevmahakalwallpaper.utils.ParallaxItem;
import com.galderia.mahadevmahakalwallpaper.utils.WallpaperUtils;
import com.galderia.mahadevmahakalwallpaper.wallpaper.LiveWallpaperService;
import com.galderia.mahadevmahakalwallpaper.wallpaper.ParallaxRenderer;
import com.galderia.mahadevmahakalwallpaper.wallpaper.ParallaxRenderer2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class MyWallpaperActivity extends AppCompatActivity {

    private AdView adView;
    ImageView backButton, selectButton, selectAllButton, removeAllButton;
    /**
     * selectedWallpaperId holds the id of the last tapped item so onActivityResult can record it
     * as the current wallpaper. selectedCount is the number of true entries in selections and
     * drives the select-all icon and the wording of the delete prompt.
     */
    int selectedWallpaperId, selectedCount;
    RecyclerView recyclerView;
    WallpaperAdapter adapter;
    TextView emptyText;
    LinearLayout selectLayout;

    InterstitialAd interstitialAd;

    ArrayList<ParallaxItem> wallpapers;
    /**
     * One flag per entry of wallpapers at the same index; loadWallpapers rebuilds it all false
     * whenever the list is reloaded.
     */
    ArrayList<Boolean> selections;
    ParallaxDbHelper repository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wallpaper);

        // The interstitial is requested up front and requested again after each close, so one may
        // be ready when the user leaves through onBackPressed.
        MobileAds.initialize(this, getString(R.string.shining_app_id));
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.shining_full_ads));
        interstitialAd.loadAd(new AdRequest.Builder().build());

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        selectedWallpaperId = 0;
        selectedCount = 0;

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        backButton = findViewById(R.id.ivBack);
        selectButton = findViewById(R.id.ivSelect);
        selectAllButton = findViewById(R.id.ivSelectAll);
        removeAllButton = findViewById(R.id.ivRemoveAll);
        selectLayout = findViewById(R.id.llSelect);
        recyclerView = findViewById(R.id.rcA);
        // Two columns; WallpaperViewHolder sizes each thumbnail from half the screen width.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        emptyText = findViewById(R.id.tvA);
        backButton.setOnClickListener(createClickListener());
        selectButton.setOnClickListener(createClickListener());
        selectAllButton.setOnClickListener(createClickListener());
        removeAllButton.setOnClickListener(createClickListener());
        // Runs after all views are found because loadWallpapers sets their visibility and attaches
        // the adapter to recyclerView.
        loadWallpapers();
    }

    @Override
    public void onBackPressed() {
        // In selection mode, back leaves that mode and clears every flag instead of closing the
        // screen. The rebind hides the check boxes again because onBindViewHolder copies
        // selectLayout's visibility.
        if (selectLayout.getVisibility() == View.VISIBLE) {
            selectLayout.setVisibility(View.GONE);
            selectButton.setVisibility(View.VISIBLE);
            for (int i = 0; i < selections.size(); i++) {
                selections.set(i, false);
            }
            adapter.notifyDataSetChanged();
        } else {
            // The ad, if one is ready, is shown as the activity finishes.
            super.onBackPressed();
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    private void loadWallpapers() {
        repository = new ParallaxDbHelper(this);
        // A fresh helper and list are created on every call, including after a delete or after an
        // edit returns.
        wallpapers = repository.getAllItems();
        // Reverses the order returned by getAllItems before display.
        Collections.reverse(wallpapers);
        adapter = new WallpaperAdapter();
        recyclerView.setAdapter(adapter);
        selections = new ArrayList<>();
        for (int i = 0; i < wallpapers.size(); i++) {
            selections.add(false);
        }
        // With no wallpapers the select button is hidden too, so selection mode can't be entered
        // on an empty list.
        if (wallpapers.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            selectButton.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            selectButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One listener serves all four header buttons and tells them apart by the identity of the
     * clicked view.
     */
    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == backButton) {
                    onBackPressed();
                } else if (view == selectButton) {
                    selectButton.setVisibility(View.GONE);
                    selectLayout.setVisibility(View.VISIBLE);
                    // Entering selection mode resets the count. The flags are already all false
                    // because leaving the mode or reloading clears them.
                    selectedCount = 0;
                    updateSelectAllIcon();
                    adapter.notifyDataSetChanged();
                } else if (view == selectAllButton) {
                    // Tag "0" means not everything is selected, so a press selects all; "1" means
                    // all are selected, so a press clears all. With three wallpapers and tag "0",
                    // selectedCount becomes 3 and every flag turns true. updateSelectAllIcon then
                    // sees 3 == 3 and flips the tag to "1".
                    if (selectAllButton.getTag().toString().equals("0")) {
                        selectedCount = wallpapers.size();
                    } else {
                        selectedCount = 0;
                    }
                    for (int i = 0; i < selections.size(); i++) {
                        // The tag still holds its old value here; updateSelectAllIcon changes it
                        // only afterward.
                        selections.set(i, selectAllButton.getTag().toString().equals("0"));
                    }
                    updateSelectAllIcon();
                    adapter.notifyDataSetChanged();
                } else if (view == removeAllButton) {
                    // Nothing is deleted, and no dialog opens, unless at least one flag is set.
                    boolean isEmpty = true;
                    for (boolean selected : selections) {
                        if (selected) {
                            isEmpty = false;
                            break;
                        }
                    }
                    if (isEmpty) {
                        Toast.makeText(MyWallpaperActivity.this, "Please select a file", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(MyWallpaperActivity.this);
                    builder.setCancelable(false);
                    // The plural wording is chosen from selectedCount, e.g. 2 gives "all selected
                    // files?" and 1 gives "file?".
                    builder.setMessage("Are you sure you want to delete " + (selectedCount > 1
                            ? "all selected files?"
                            : "file?"));
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Each selected row loses its database record and thumbnail file.
                            // Indexes into wallpapers stay valid because that list is cleared only
                            // after the loop.
                            for (int i = 0; i < selections.size(); i++) {
                                if (selections.get(i)) {
                                    ParallaxItem bean = wallpapers.get(i);
                                    repository.deleteItem(wallpapers.get(i).getId());
                                    new File(wallpapers.get(i).getThumb()).delete();
                                    // Layer images of the wallpaper currently set stay on disk
                                    if (WallpaperUtils.getWallId() != bean.getId()) {
                                        // Only layer files whose path contains the data directory
                                        // followed by /bg are removed; any other path is left on
                                        // disk.
                                        if (null != bean.getBottom() && bean.getBottom().contains(WallpaperUtils.dataDir.getAbsolutePath() + "/bg")) {
                                            new File(bean.getBottom()).delete();
                                        }
                                        if (null != bean.getMiddle() && bean.getMiddle().contains(WallpaperUtils.dataDir.getAbsolutePath() + "/bg")) {
                                            new File(bean.getMiddle()).delete();
                                        }
                                        if (null != bean.getTop() && bean.getTop().contains(WallpaperUtils.dataDir.getAbsolutePath() + "/bg")) {
                                            new File(bean.getTop()).delete();
                                        }
                                    }
                                }
                            }
                            // The in-memory lists are emptied, and backButton's click leaves
                            // selection mode through onBackPressed. loadWallpapers then rebuilds
                            // both lists and the adapter from the database and sets the button
                            // visibility again.
                            wallpapers.clear();
                            selections.clear();
                            adapter.notifyDataSetChanged();
                            selectButton.setVisibility(View.GONE);
                            backButton.callOnClick();
                            Toast.makeText(MyWallpaperActivity.this, "Deleted", Toast.LENGTH_SHORT).show();
                            loadWallpapers();
                        }
                    });
                    builder.setNegativeButton("No", null);
                    builder.show();
                }
            }
        };
    }

    /**
     * Shows the checked icon and tag "1" only when every row is selected. For example, 2 of 3
     * selected gives tag "0", so the next select-all press selects the rest.
     */
    private void updateSelectAllIcon() {
        if (selectedCount == selections.size()) {
            selectAllButton.setTag("1");
            selectAllButton.setImageResource(R.drawable.ic_chk_1);
        } else {
            selectAllButton.setTag("0");
            selectAllButton.setImageResource(R.drawable.ic_chk_0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 comes back from AddEditWallpaperActivity, and the list is reloaded only if that
        // screen reports RESULT_OK.
        if (resultCode == RESULT_OK && requestCode == 101) {
            loadWallpapers();
        } else if (requestCode == 102) {
            WallpaperManager myWallpaperManager = (WallpaperManager)
                    getSystemService(Context.WALLPAPER_SERVICE);
            WallpaperInfo info = myWallpaperManager.getWallpaperInfo();
            if (info != null && info.getServiceName().equals(this.getPackageName() + ".wallpaper.LiveWallpaperService")) {
                WallpaperUtils.setWallId(selectedWallpaperId);
                WallpaperUtils.setImg1(ParallaxRenderer.backPath);
                WallpaperUtils.setImg2(ParallaxRenderer.midPath);
                WallpaperUtils.setImg3(ParallaxRenderer.frontPath);
                WallpaperUtils.setImgEffect(ParallaxRenderer.overlayPath);
                Toast.makeText(this, "Set as live wallpaper success", Toast.LENGTH_SHORT).show();
            }
            // The static paths are cleared and the reload flag is set whether or not the wallpaper
            // was applied.
            ParallaxRenderer.backPath = null;
            ParallaxRenderer.midPath = null;
            ParallaxRenderer.frontPath = null;
            ParallaxRenderer.overlayPath = null;
            ParallaxRenderer.needsLayerReload = true;
        } else if (requestCode == 103) {
            if (resultCode == RESULT_OK) {
                WallpaperUtils.setWallId(selectedWallpaperId);
                WallpaperUtils.setImg1(ParallaxRenderer2.backPath);
                WallpaperUtils.setImg2(ParallaxRenderer2.midPath);
                WallpaperUtils.setImg3(ParallaxRenderer2.frontPath);
                WallpaperUtils.setImgEffect(ParallaxRenderer2.topPath);
                Toast.makeText(this, "Set as live wallpaper success", Toast.LENGTH_SHORT).show();
            }
            ParallaxRenderer2.backPath = null;
            ParallaxRenderer2.midPath = null;
            ParallaxRenderer2.frontPath = null;
            ParallaxRenderer2.topPath = null;
            ParallaxRenderer.needsLayerReload = true;
        }
    }



    /**
     * Binds each row by position from wallpapers and selections, and reads the activity's button
     * visibilities to decide which row controls show.
     */
    private class WallpaperAdapter extends RecyclerView.Adapter<WallpaperAdapter.WallpaperViewHolder> {

        @Override
        public WallpaperViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new WallpaperViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_my_wallpaper, parent, false));
        }

        /**
         * Only the last row gets a 4dp bottom margin, and every other row is reset to 0 because
         * holders are reused.
         */
        @Override
        public void onBindViewHolder(WallpaperViewHolder holder, final int position) {
            ((RelativeLayout.LayoutParams) holder.frame.getLayoutParams()).bottomMargin =
                    (position == wallpapers.size() - 1) ? WallpaperUtils.dpToPx(4) : 0;

            final ParallaxItem item = wallpapers.get(position);

            Glide.with(MyWallpaperActivity.this)
                    .load(item.getThumb())
                    .into(holder.thumbnail);
            // The check box and overlay appear only in selection mode, and the edit button only
            // outside it, since selectButton is hidden while selectLayout is shown.
            holder.checkBox.setVisibility(selectLayout.getVisibility());
            holder.overlay.setVisibility(selectLayout.getVisibility());
            holder.editButton.setVisibility(selectButton.getVisibility());

            holder.checkBox.setImageResource(selections.get(position) ? R.drawable.ic_chk_1 : R.drawable.ic_chk_0);

            holder.selectArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In selection mode a tap on the image toggles the row through its check box
                    // listener.
                    if (holder.checkBox.getVisibility() == View.VISIBLE) {
                        holder.checkBox.callOnClick();
                    } else {
                        selectedWallpaperId = item.getId();
                        WallpaperManager myWallpaperManager = (WallpaperManager) getSystemService(Context.WALLPAPER_SERVICE);
                        WallpaperInfo info = myWallpaperManager.getWallpaperInfo();
                        // If this app's live wallpaper is already active, the layers go to
                        // ParallaxRenderer2 and SetAsWallpaperActivity previews them under request
                        // 103. Otherwise they go to ParallaxRenderer and the system live wallpaper
                        // screen opens under request 102. Missing layers are passed as empty
                        // strings rather than null.
                        if (info != null && info.getServiceName().equals(getPackageName() + ".wallpaper.LiveWallpaperService")) {
                            ParallaxRenderer2.backPath = item.getBottom() == null ? "" : item.getBottom();
                            ParallaxRenderer2.midPath = item.getMiddle() == null ? "" : item.getMiddle();
                            ParallaxRenderer2.frontPath = item.getTop()  == null ? "" : item.getTop();
                            ParallaxRenderer2.topPath = item.getEffect()   == null ? "" : item.getEffect();
                            final Intent intent = new Intent(MyWallpaperActivity.this, SetAsWallpaperActivity.class);
                            startActivityForResult(intent, 103);
                        } else {
                            ParallaxRenderer.backPath = item.getBottom() == null ? "" : item.getBottom();
                            ParallaxRenderer.midPath = item.getMiddle() == null ? "" : item.getMiddle();
                            ParallaxRenderer.frontPath = item.getTop() == null ? "" : item.getTop();
                            ParallaxRenderer.overlayPath = item.getEffect() == null ? "" : item.getEffect();
                            try {
                                // Asks the system to preview LiveWallpaperService directly. If
                                // that launch throws, the generic live wallpaper chooser is tried,
                                // and a second failure is only logged.
                                final Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                                intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                                        new ComponentName(MyWallpaperActivity.this, LiveWallpaperService.class));
                                startActivityForResult(intent, 102);
                            } catch (Exception e) {
                                try {
                                    final Intent intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER );
                                    startActivityForResult(intent, 102);
                                } catch (Exception e2) { e2.printStackTrace(); }
                            }
                        }
                    }
                }
            });

            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MyWallpaperActivity.this, AddEditWallpaperActivity.class);
                    // The edit screen receives the item itself and reports back under request 101.
                    intent.putExtra("isForEdit", true);
                    intent.putExtra("bean", item);
                    startActivityForResult(intent, 101);
                }
            });

            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips this row's flag and keeps selectedCount in step. It then rebinds every
                    // row so the select-all icon and the check boxes agree.
                    selections.set(position, !selections.get(position));
                    if (selections.get(position)) {
                        selectedCount++;
                    } else {
                        selectedCount--;
                    }
                    updateSelectAllIcon();
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return wallpapers.size();
        }

        private class WallpaperViewHolder extends RecyclerView.ViewHolder {

            FrameLayout frame;
            ImageView thumbnail, selectArea, overlay, checkBox, editButton;

            public WallpaperViewHolder(View itemView) {
                super(itemView);
                frame = itemView.findViewById(R.id.flA);
                thumbnail = itemView.findViewById(R.id.ivA);
                selectArea = itemView.findViewById(R.id.ivB);
                overlay = itemView.findViewById(R.id.ivC);
                checkBox = itemView.findViewById(R.id.ivToggle);
                editButton = itemView.findViewById(R.id.ivEdit);
                // Thumbnail height is 1.5 times the column width, which is half the screen width
                // less 8dp. On a 1080px-wide screen where dpToPx(8) is 16, the width is 524 and
                // the height 524 + 262 = 786.
                int width = getResources().getDisplayMetrics().widthPixels / 2 - WallpaperUtils.dpToPx(8);
                thumbnail.getLayoutParams().height = width + (width/2);
            }
        }
    }
}
