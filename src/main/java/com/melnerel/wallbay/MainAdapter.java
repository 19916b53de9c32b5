/*
 * Feeds a RecyclerView from one mixed list of objects, choosing a row layout by each element's
 * class. ItemModel gives a wallpaper row, AdView a banner, ErrorItem a message, CreditItem a
 * credit row, and anything else a loading row. Tapping a wallpaper gathers every wallpaper URL in
 * list order into mListImg and opens a full-screen ImageViewer at the tapped one. The viewer's
 * change listener records the shown position, refreshes the overlay's favorite icon and details,
 * and offers load-more at the last image; the dismiss listener then scrolls the list using that
 * recorded position.
 */
package com.melnerel.wallbay;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.AdView;
import com.melnerel.wallbay.ImageViewer.ImageOverlayView;
import com.melnerel.wallbay.ImageViewer.ImageViewer;

import java.util.ArrayList;
import java.util.List;

public class MainAdapter extends RecyclerView.Adapter {
    /**
     * Holds rows of several types. The adapter only reads it, so whoever changes the list must
     * notify the adapter.
     */
    private List<Object> mListData;
    private Context mContext;
    private RecyclerView mRecyclerView;
    /**
     * Wallpaper URLs only, rebuilt on each tap; viewer positions index this list, not mListData.
     */
    private ArrayList<String> mListImg = new ArrayList<>();
    private ImageOverlayView overlayView;
    private ImageViewer.Builder imageViewer;
    /**
     * The last viewer position reported by the change listener; the dismiss listener reads it.
     */
    private int mPosition;
    /**
     * View type codes returned by getItemViewType and switched on when creating and binding rows;
     * 0 is the fallback loading row.
     */
    private final int AdViewType = 2;
    private final int wallpaperView = 1;

    private final int creditView = 3;
    private final int ErrorView = 4;

    private final int loadingView = 0;
    /**
     * True for the favorites list, where the viewer never offers load-more.
     */
    private boolean ForFav = false;

    public MainAdapter(List<Object> data, Context context, RecyclerView recyclerView) {
        this.mListData = data;
        this.mContext = context;
        this.mRecyclerView = recyclerView;
    }

    MainAdapter(List<Object> data, Context context, RecyclerView recyclerView, boolean forFav) {
        this.mListData = data;
        this.mContext = context;
        this.mRecyclerView = recyclerView;
        this.ForFav = forFav;
    }

    private void setmPostion(int postion) {
        this.mPosition = postion;
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Rows are classified by runtime class; a null element or any unlisted type falls through
        // to the loading row.
        Object recyclerViewItem = mListData.get(position);
        if (recyclerViewItem instanceof ItemModel) {
            return wallpaperView;
        } else if (recyclerViewItem instanceof AdView) {
            return AdViewType;
        } else if (recyclerViewItem instanceof ErrorItem) {
            return ErrorView;
        } else if (recyclerViewItem instanceof CreditItem) {
            return creditView;
        }
        return loadingView;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        RecyclerView.ViewHolder holder;
        View v;
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        switch (i) {
            case wallpaperView:
                v = layoutInflater.inflate(R.layout.item_layout, viewGroup, false);
                holder = new ViewImageHolder(v);
                break;
            case AdViewType:
                v = layoutInflater.inflate(R.layout.item_ad, viewGroup, false);
                holder = new AdViewHolder(v);
                break;

            case creditView:
                v = layoutInflater.inflate(R.layout.credit_layout, viewGroup, false);
                holder = new CreditHolder(v);
                break;
            case ErrorView:
                v = layoutInflater.inflate(R.layout.error_item, viewGroup, false);
                holder = new ErrorViewHolder(v);
                break;

            default:
                v = layoutInflater.inflate(R.layout.loading_layout, viewGroup, false);
                holder = new LoadingViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Only wallpaper, ad and error rows are bound here; credit rows set their click in
        // CreditHolder, and loading rows need no data.
        switch (viewHolder.getItemViewType()) {
            case wallpaperView:
                ViewImageHolder imageView = (ViewImageHolder) viewHolder;
                final ItemModel model = (ItemModel) mListData.get(position);
                String ImgUrl = model.getImgUrl();
                int myColor = model.getColor();
                // getColor() is used as a color resource id, so it must name a valid color
                // resource or Resources.getColor throws.
                imageView.cardView.setCardBackgroundColor(mContext.getResources().getColor(myColor));
                Uri mainUri = Uri.parse(ImgUrl);
                // Fresco's drawee loads the URL; a click opens the viewer at this image's URL.
                imageView.image.setImageURI(mainUri);
                imageView.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showViewer(ImgUrl);
                    }
                });
                break;
            case AdViewType:
                AdViewHolder adViewHolder = (AdViewHolder) viewHolder;
                AdView adView = (AdView) mListData.get(position);
                // The holder's root view is the ad container; any ad left from a previous bind is
                // removed first.
                ViewGroup adsLayout = (ViewGroup) adViewHolder.itemView;
                if (adsLayout.getChildCount() > 0) {
                    adsLayout.removeAllViews();
                }
                // The same AdView object can be bound again after scrolling while still attached
                // to an older holder, so it is detached first, since a view can have only one
                // parent.
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                adsLayout.addView(adView);
                break;
            case ErrorView:
                ErrorViewHolder errorViewHolder = (ErrorViewHolder) viewHolder;
                ErrorItem errorItem = (ErrorItem) mListData.get(position);
                errorViewHolder.img.setImageResource(errorItem.getImg());
                // Title and hint are HTML. On API 24 and newer the flagged overload is used; older
                // versions use the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    errorViewHolder.title.setText(Html.fromHtml(errorItem.getTitle(), Html.FROM_HTML_MODE_COMPACT));
                    errorViewHolder.hint.setText(Html.fromHtml(errorItem.getHint(), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    errorViewHolder.title.setText(Html.fromHtml(errorItem.getTitle()));
                    errorViewHolder.hint.setText(Html.fromHtml(errorItem.getHint()));
                }
                // Gravity comes from the item, so it is set on every bind rather than left over
                // from a recycled row.
                errorViewHolder.hint.setGravity(errorItem.getGravity());

        }

    }

    @Override
    public int getItemCount() {
        return mListData.size();
    }

    /**
     * Example: for mListData [ItemModel a, AdView, ItemModel b, ItemModel c], tapping b builds
     * mListImg [a, b, c] and starts the viewer at index 1. indexOf picks the first match, so a
     * repeated URL opens at its first copy.
     */
    private void showViewer(String imgTouchedUrl) {
        if (mListData != null) {
            mListImg.clear();
            for (Object images : mListData) {
                if (images instanceof ItemModel) {
                    ItemModel itemModel = (ItemModel) images;
                    String img = itemModel.getImgUrl();
                    mListImg.add(img);
                }
            }
            if (mListImg != null) {
                // A new overlay and builder are created on each tap, so the listeners below always
                // act on those of the latest viewer.
                overlayView = new ImageOverlayView(mContext);
                imageViewer = new ImageViewer.Builder<>(mContext, mListImg);
                imageViewer.hideStatusBar(true);
                imageViewer.allowZooming(true);
                imageViewer.allowSwipeToDismiss(true);
                imageViewer.setImageChangeListener(getImageChangeListener());
                imageViewer.setOnDismissListener(getDismissListener());
                imageViewer.setStartPosition(mListImg.indexOf(imgTouchedUrl));
                imageViewer.setOverlayView(overlayView);
                imageViewer.show();
            }
        }
    }

    /**
     * Maps each viewer position to mListData through getIndex, because ads and other rows sit
     * between wallpapers. In the example above, viewer position 1 is data index 2.
     */
    private ImageViewer.OnImageChangeListener getImageChangeListener() {
        return new ImageViewer.OnImageChangeListener() {
            @Override
            public void onImageChange(int position) {
                setmPostion(position);
                // A FavoriteDB is created on each change. When NotExists is true the ic_favorite
                // icon is shown; otherwise ic_favorited is shown.
                FavoriteDB favoriteDB = new FavoriteDB(mContext);
                if (favoriteDB.NotExists(mListImg.get(position))) {
                    overlayView.setFavIcon(R.drawable.ic_favorite);
                } else
                    overlayView.setFavIcon(R.drawable.ic_favorited);

                ItemModel model = (ItemModel) mListData.get(getIndex(mListImg.get(position)));
                overlayView.setUrls(model);
                // Load-more is offered only on the last wallpaper and never when ForFav is set; in
                // that case the overlay receives the current builder.
                if (position == mListImg.size() - 1) {
                    if (ForFav)
                        overlayView.setLoadMore(false, null);
                    else
                        overlayView.setLoadMore(true, imageViewer);
                } else {
                    overlayView.setLoadMore(false, null);
                }

            }
        };
    }

    private ImageViewer.OnDismissListener getDismissListener() {
        return new ImageViewer.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Scrolls to one row past the data index of the last viewed wallpaper; for
                // example, b at index 2 scrolls to 3.
                mRecyclerView.smoothScrollToPosition(getIndex(mListImg.get(mPosition)) + 1);
            }
        };
    }

    /**
     * Scans linearly for the first ItemModel whose URL equals url, and returns -1 when none does.
     */
    private int getIndex(String url) {
        for (int i = 0; i < mListData.size(); i++) {
            if (mListData.get(i) instanceof ItemModel && ((ItemModel) mListData.get(i)).getImgUrl().equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Wallpaper row holding the Fresco image and the card whose background takes the item's color.
     */
    class ViewImageHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView image;
        private CardView cardView;

        ViewImageHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image_id);
            cardView = itemView.findViewById(R.id.myCard);
        }
    }

    class AdViewHolder extends RecyclerView.ViewHolder {
        AdViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Clicking the credit image opens Config.BannerLink with ACTION_VIEW through mContext.
     */
    class CreditHolder extends RecyclerView.ViewHolder {
        CreditHolder(View itemView) {
            super(itemView);
            ImageView img = itemView.findViewById(R.id.credit_img);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse(Config.BannerLink);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    mContext.startActivity(intent);
                }
            });
        }
    }

    /**
     * Looks up the three error-row views once, so binding does not search the view tree each time.
     */
    class ErrorViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView hint;
        private ImageView img;

        ErrorViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.id_error_title);
            hint = itemView.findViewById(R.id.id_error_hint);
            img = itemView.findViewById(R.id.img_error);
        }
    }

    class LoadingViewHolder extends RecyclerView.ViewHolder {
        LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }
}
