/*
 * Shows an Item either as a grid cell or as a list row. setGridView picks the mode and must run
 * before bindToItem, which branches on it. In list mode the bind fills notes, quantity buttons,
 * expiry, tags, custom fields and a parent breadcrumb; in grid mode it mostly sets the name and
 * image. Clicks on the quantity buttons go to a CollectionActionListener. A long click toggles
 * move-selection, reports it to a SelectionListener and recolours the card. Tags come from an
 * activity-scoped CollectionTagsViewModel through an observer replaced on each bind. The adapter
 * can stop image loads with cancelImageLoad and drop the quantity listener with cleanup.
 */
package com.alvevik.collections.core.viewholders;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.HttpException;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.alvevik.collections.core.CollectionActionListener;
import com.alvevik.collections.core.R;
import com.alvevik.collections.core.adapters.SelectionListener;
import com.alvevik.collections.core.maintenance.SearchIndexer;
import com.alvevik.collections.core.model.Item;
import com.alvevik.collections.core.model.Label;
import com.alvevik.collections.core.model.Role;
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.core.utils.CollectionUiHelper;
import com.alvevik.collections.core.utils.CustomRequestManager;
import com.alvevik.collections.core.utils.DateUtils;
import com.alvevik.collections.core.utils.GlideProvider;
import com.alvevik.collections.core.utils.ThumbnailGenerator;
import com.alvevik.collections.core.utils.UserUtils;

import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CollectionItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
	private static final int placeholder = R.drawable.ic_loading_placeholder_24dp;

	/**
	 * Caches on disk, shows the placeholder, skips the fade, then fits and rounds corners by 6dp
	 * in pixels.
	 */
	private static final RequestOptions optionsPlaceholder = new RequestOptions()
			.diskCacheStrategy(DiskCacheStrategy.ALL)
			.placeholder(placeholder)
			.dontAnimate().transforms(new FitCenter(), new RoundedCorners((int) ThumbnailGenerator.dpToPx(6)));

	private TextView nameView;
	private TextView bodyView;
	private TextView expiresView;
	private TextView quantityView;
	private AppCompatImageView buttonDec;
	private AppCompatImageView buttonInc;
	private ImageView imageView;
	private ImageView multipleImageView;
	private LinearLayout customFields;
	private TextView parentView;
	private FlexboxLayout tagsView;
	/**
	 * Starts as grid, so list views need setGridView(false) before each bind.
	 */
	private boolean isGrid = true;
	/**
	 * Mirrors the view's selected state. isSelectedForMove is separate: it drives the yellow
	 * highlight and flips on long click.
	 */
	private boolean isSelected;
	private boolean isSelectedForMove;
	private Item item;
	private CollectionTagsViewModel collectionTagsViewModel;
	private Observer<Map<String, Map<String, Label>>> tagsObserver;
	private CollectionActionListener quantityChangeListener;
	private SelectionListener itemSelectionListener;
	private FragmentActivity activity;
	/**
	 * Glide request manager tied to the activity; used both for loading and for clearing loads.
	 */
	private CustomRequestManager glideRequest;

	public CollectionItemViewHolder(View itemView, FragmentActivity activity) {
		super(itemView);
		this.activity = activity;
		collectionTagsViewModel = ViewModelProviders.of(activity).get(CollectionTagsViewModel.class);
		nameView = itemView.findViewById(R.id.item_name);
		bodyView = itemView.findViewById(R.id.item_note);
		expiresView = itemView.findViewById(R.id.item_expires);
		quantityView = itemView.findViewById(R.id.item_quantity);
		buttonDec = itemView.findViewById(R.id.button_minus_1);
		buttonInc = itemView.findViewById(R.id.button_plus_1);
		imageView = itemView.findViewById(R.id.image_view);
		multipleImageView = itemView.findViewById(R.id.image_view_multiple);
		customFields = itemView.findViewById(R.id.layout_custom);
		tagsView = itemView.findViewById(R.id.item_tags);
		parentView = itemView.findViewById(R.id.item_parent);
		isSelected = false;
		itemView.setOnLongClickListener(this);
		this.glideRequest = GlideProvider.withActivity(activity);
	}

	/**
	 * On a CardView, the whole card turns yellow when selected for move; otherwise it uses the
	 * accent colour for containers and the plain card colour for other items. In grid cells that
	 * are not cards, only the name background is highlighted, with 0 meaning transparent.
	 */
	private void setCardSelected() {
		if (itemView instanceof CardView && item != null) {
			int normalColor = item.isContainer() ? R.color.colorAccentLight : R.color.cardview_light_background;
			((CardView) itemView).setCardBackgroundColor(itemView.getResources().getColor(isSelectedForMove ? R.color.md_yellow_200 : normalColor));
		} else if (item != null && isGrid) {
			Resources res = itemView.getResources();
			nameView.setBackgroundColor(isSelectedForMove ? res.getColor(R.color.md_yellow_200) : 0);
			nameView.invalidate();
			nameView.requestLayout();
		}
	}

	/**
	 * showParent asks for the breadcrumb line (list mode only), and selected sets the initial
	 * move-selection highlight.
	 */
	public void bindToItem(Item item, CollectionActionListener quantityChangeListener, SelectionListener itemSelectionListener, boolean showParent, boolean selected) {
		Resources res = itemView.getResources();
		nameView.setText(item.getName());
		this.item = item;
		this.isSelectedForMove = selected;
		setCardSelected();
		// Only non-collection items store the selection listener that enables long-click
		// selection.
		if (!item.isCollection()) {
			this.itemSelectionListener = itemSelectionListener;
		}
		itemView.setSelected(isSelected);

		if (!isGrid) {
			if (CollectionUiHelper.isBlank(item.getNotes())) {
				bodyView.setVisibility(View.GONE);
			} else {
				CollectionUiHelper.setHtmlText(bodyView, item.getNotes());
				bodyView.setVisibility(View.VISIBLE);
			}

			// Containers, collections and items without quantity get no quantity controls. Their
			// click listeners are cleared so a recycled row's buttons cannot act on this item.
			if (item.isContainer() || item.isCollection() || !item.getHasQuantity()) {
				buttonInc.setOnClickListener(null);
				buttonDec.setOnClickListener(null);
				buttonInc.setVisibility(View.GONE);
				buttonDec.setVisibility(View.GONE);
				quantityView.setVisibility(View.GONE);
			} else {
				// Quantity can't be changed without a listener or by read-only users
				boolean isLocked = quantityChangeListener == null || UserUtils.getUserRole(item.getCollectionUid()) == Role.READ;

				buttonInc.setVisibility(isLocked ? View.GONE : View.VISIBLE);
				buttonDec.setVisibility(isLocked ? View.GONE : View.VISIBLE);
				quantityView.setVisibility(View.VISIBLE);
				quantityView.setText(String.format(res.getString(R.string.item_quantity), item.getQuantity()));
				this.quantityChangeListener = quantityChangeListener;

				if (!isLocked) {
					buttonInc.setOnClickListener(this);
					buttonDec.setOnClickListener(this);
				}
			}

			// Expiry shows only when a date is set and the item either tracks no quantity or still
			// has some; a quantity of 0 hides it. The background turns red once the date has
			// passed.
			if (item.getExpires() > 0 && (!item.getHasQuantity() || item.getQuantity() > 0)) {
				GregorianCalendar date = new GregorianCalendar();
				date.setTimeInMillis(item.getExpires());
				expiresView.setText(String.format(res.getString(R.string.detail_expiry_card),
						DateUtils.formatDateTime(itemView.getContext(), date, false)));
				expiresView.setBackgroundColor(res.getColor(date.before(new GregorianCalendar()) ? android.R.color.holo_red_light : R.color.cardview_light_background));
				expiresView.setVisibility(View.VISIBLE);
			} else {
				expiresView.setVisibility(View.GONE);
			}

			// The observer of the item this row showed before is dropped first.
			collectionTagsViewModel.getTags().removeObserver(tagsObserver);
			// LiveData delivers the current tag map at once, and later maps on every change; the
			// labels are taken from this item's collection entry.
			if (item.getTags().size() > 0) {
				tagsObserver = map -> {
					Map<String, Label> tagMap = map.get(item.getCollectionUid());
					CollectionUiHelper.showTags(tagsView, item, itemView, tagMap);
				};
				collectionTagsViewModel.getTags().observe(activity, tagsObserver);
			} else {
				tagsView.removeAllViews();
			}

			if (item.getCustomValues().size() > 0) {
				CollectionUiHelper.showCustomFields(customFields, item, true);
				customFields.setVisibility(View.VISIBLE);
			} else {
				customFields.setVisibility(View.GONE);
			}

			// The breadcrumb shows only for items whose parent is not the collection itself. It
			// joins every entry but the last, e.g. ["Box", "Shelf", "Home"] becomes "'Box' of
			// 'Shelf'". A breadcrumb of one entry or fewer hides the line and logs a cache miss.
			if (showParent && !item.getParentUid().equals(item.getCollectionUid())) {
				List<String> breadcrumb = CollectionManager.getBreadcrumb(item.getParentUid());
				StringBuilder text = new StringBuilder();
				for (int spot = 0; spot < breadcrumb.size() - 1; spot++) {
					if (spot > 0)
						text.append(" of ");
					text.append("'").append(breadcrumb.get(spot)).append("'");
				}
				if (breadcrumb.size() > 1) {
					parentView.setText(String.format(res.getString(R.string.detail_parent),
							text.toString()));
					parentView.setVisibility(View.VISIBLE);
				} else {
					parentView.setVisibility(View.GONE);
					Log.e("CACHE", "**** CACHE MISS");
				}
			} else {
				parentView.setVisibility(View.GONE);
			}
		} else {
			// In grid mode the image gets flex-grow 1.5, but only when the FlexboxLayoutManager
			// owns its layout params.
			ViewGroup.LayoutParams params = imageView.getLayoutParams();
			if (params instanceof FlexboxLayoutManager.LayoutParams) {
				((FlexboxLayoutManager.LayoutParams) params).setFlexGrow(1.5f);
			}
		}
		if (item.getImageUrl() != null) {
			imageView.setVisibility(View.VISIBLE);
			glideRequest.load(ThumbnailGenerator.getThumbnailUrl(imageView.getContext(), item))
					.apply(optionsPlaceholder)
					.listener(new RequestListener<Drawable>() {
						@Override
						public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
													boolean isFirstResource) {
							List<Throwable> causes = e.getRootCauses();

							if (causes.size() > 0 && causes.get(0) instanceof HttpException) {
								HttpException error = (HttpException) causes.get(0);
								if (error.getStatusCode() == 403 && item.hasThumbImageUrl()) {
									// The owner drops the reference to a thumbnail that can't be fetched
									if (UserUtils.getCurrentUid().equals(item.getCollectionOwnerUid())) {
										// Index terms are taken before the thumbnail is cleared,
										// and saveItem receives them together with the changed
										// item.
										Set<String> indexTerms = new HashSet<>(SearchIndexer.getIndexTerms(item));
										item.setThumbImageUrl(null);
										Log.w(DateUtils.logTag, "Deleting missing thumbnail for " + item.getName());
										CollectionManager.saveItem(item, indexTerms);
									}
								}
							}
							return false;
						}

						@Override
						public boolean onResourceReady(Drawable resource, Object model,
													   Target<Drawable> target,
													   DataSource dataSource, boolean isFirstResource) {
							return false;
						}
					}).into(imageView);
		} else {
			// Without an image, grid cells show a tinted centred icon (collections icon for
			// containers) capped at 180dp, e.g. 360px at density 2.0; list rows hide the image.
			imageView.setVisibility(isGrid ? View.VISIBLE : View.GONE);
			if (isGrid) {
				imageView.setImageResource(item.isContainer() ? R.drawable.ic_collections_tint_48dp : R.drawable.ic_loading_placeholder_tint_24dp);
				float scale = res.getDisplayMetrics().density;
				imageView.setMaxWidth((int) (180.0f * scale));
				imageView.setScaleType(ImageView.ScaleType.CENTER);
			}
		}
		// The multiple-images marker needs more than one image; INVISIBLE keeps its space so
		// layouts line up.
		multipleImageView.setVisibility(item.getImages().size() > 1 ? View.VISIBLE : View.INVISIBLE);
		itemView.invalidate();
		itemView.requestLayout();
	}

	/**
	 * Stops any pending load into this image view, unless the activity is already finishing.
	 */
	public void cancelImageLoad() {
		if (glideRequest != null && !activity.isFinishing()) {
			glideRequest.clear(imageView);
		}
	}

	/**
	 * With the quantity listener gone, onClick does nothing until the next bind sets a new one.
	 */
	public void cleanup() {
		itemView.setOnClickListener(null);
		quantityChangeListener = null;
	}

	@Override
	public void onClick(View v) {
		if (quantityChangeListener != null) {
			quantityChangeListener.onCollectionAction(item, (v == buttonDec) ? -1 : 1);
			if (item.getCustomValues().size() > 0) {
				CollectionUiHelper.showCustomFields(customFields, item, true);
				customFields.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (itemSelectionListener != null) {
			isSelectedForMove = !isSelectedForMove;
			itemSelectionListener.onSelectionChanged(item, isSelectedForMove);
			setCardSelected();
			return true;
		} else {
			return false;
		}
	}

	public void setGridView(boolean grid) {
		this.isGrid = grid;
	}

	/**
	 * Sets the plain view selection state, which bindToItem applies to the view again.
	 */
	public void setSelected(boolean selected) {
		this.isSelected = selected;
		itemView.setSelected(isSelected);
	}
}
