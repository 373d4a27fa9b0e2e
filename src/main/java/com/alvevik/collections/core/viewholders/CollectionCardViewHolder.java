/*
 * Binds a Collection node to a card showing its name, HTML notes, owner name, share count,
 * public-status icon, thumbnail and notification badge. Owner names and notification counts come
 * from view models shared by the activity. The notification observer is registered once in the
 * constructor and serves every later bind. The owner-name observer is replaced on each bind.
 * setUser should be called before bindToView, because the owner and icon checks compare against
 * userUid; while it is null, every collection counts as owned by someone else.
 */
package com.alvevik.collections.core.viewholders;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.nex3z.notificationbadge.NotificationBadge;
import com.alvevik.collections.core.R;
import com.alvevik.collections.core.CollectionViewListener;
import com.alvevik.collections.core.model.Collection;
import com.alvevik.collections.core.model.ItemStatus;
import com.alvevik.collections.core.model.Node;
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.core.utils.CollectionUiHelper;
import com.alvevik.collections.core.utils.GlideProvider;
import com.alvevik.collections.core.utils.ThumbnailGenerator;

import java.util.Map;

public class CollectionCardViewHolder extends CollectionBaseViewHolder implements Observer<Map<String, Long>> {
	/**
	 * Drawable shown while a thumbnail is still loading.
	 */
	private static int placeholder = R.drawable.ic_loading_placeholder_24dp;
	/**
	 * Shared by all cards: caches on disk, skips the fade, fits the image, then rounds its corners
	 * by 6dp converted to pixels.
	 */
	private static final RequestOptions options = new RequestOptions()
			.diskCacheStrategy(DiskCacheStrategy.ALL)
			.placeholder(placeholder)
			.dontAnimate().transforms(new FitCenter(), new RoundedCorners((int) ThumbnailGenerator.dpToPx(6)));

	private AppCompatTextView owner;
	private AppCompatTextView name;
	private AppCompatTextView notes;
	private ImageView imageView;
	private AppCompatTextView userCountView;
	private AppCompatImageView userCountImage;
	private AppCompatImageView publicImage;
	private NotificationBadge badge;
	private NotificationsViewModel notificationsViewModel;
	private UserViewModel userViewModel;
	private String userUid;
	/**
	 * Last number written into the badge text, so the text is only rewritten when the count
	 * changes.
	 */
	private long oldCount = 0;
	private FragmentActivity activity;
	/**
	 * Uid of the bound collection, the key onChanged looks up; while it is null, count updates are
	 * ignored.
	 */
	private String collectionUid;
	/**
	 * Kept so the next bind can remove it from the shared user-names LiveData before adding a new
	 * one.
	 */
	private Observer<Map<String, String>> ownerObserver;

	public CollectionCardViewHolder(View itemView, FragmentActivity activity) {
		super(itemView);
		this.activity = activity;
		name = itemView.findViewById(R.id.field_name);
		notes = itemView.findViewById(R.id.field_notes);
		owner = itemView.findViewById(R.id.field_owner);
		imageView = itemView.findViewById(R.id.image_view);
		userCountView = itemView.findViewById(R.id.user_count);
		userCountImage = itemView.findViewById(R.id.image_view_share);
		publicImage = itemView.findViewById(R.id.image_public);
		this.badge = itemView.findViewById(R.id.notification_badge);
		// The view models and the count observer are only set up when an activity is given.
		if (activity != null) {
			userViewModel = ViewModelProviders.of(activity).get(UserViewModel.class);
			notificationsViewModel = ViewModelProviders.of(activity).get(NotificationsViewModel.class);
			// Tied to the activity's lifecycle, so this holder keeps receiving counts across
			// rebinds until the activity is destroyed.
			notificationsViewModel.getNotificationCounts().observe(activity, this);
		}
	}

	/**
	 * Shows the "owned by" line only for collections owned by someone other than the current user,
	 * and only once a name is known; otherwise it removes the line. Invalidate and requestLayout
	 * re-measure the card, because the visibility change alters its height.
	 */
	private void setOwner(Collection collection, String ownerName) {
		if (!collection.getOwner().equals(userUid) && ownerName != null) {
			owner.setText(String.format(owner.getResources().getString(R.string.owned_by), ownerName));
			owner.setVisibility(View.VISIBLE);
		} else {
			owner.setVisibility(View.GONE);
		}
		owner.invalidate();
		owner.requestLayout();
	}

	@Override
	public void bindToView(Node node) {
		// Hidden but still taking space until the owner check below resolves, so the card does not
		// jump in size.
		owner.setVisibility(View.INVISIBLE);
		Collection collection = (Collection) node;
		collectionUid = collection.getCollectionUid();

		// A tap on the badge opens the collection, but only when the view's context implements
		// CollectionViewListener.
		badge.setOnClickListener(v -> {
			Context context = v.getContext();
			if (context instanceof CollectionViewListener) {
				((CollectionViewListener) context).onCollectionOpened(collection);
			}
		});
		publicImage.setVisibility(View.GONE);
		// The status arrives in a callback. The icon stays hidden for HIDDEN. Otherwise it uses
		// the red variant when the current user owns the collection, tinted with the status
		// colour.
		CollectionManager.getPublicStatus(collectionUid, status -> {
			if (status != ItemStatus.HIDDEN) {
				publicImage.setImageResource((collection.getCollectionOwnerUid().equals(userUid)) ? R.drawable.ic_public_red_24dp : R.drawable.ic_public_24dp);
				ImageViewCompat.setImageTintList(publicImage, ColorStateList.valueOf(ContextCompat.getColor(publicImage.getContext(), status.getColour())));
				publicImage.setVisibility(View.VISIBLE);
			}
		});
		name.setText(collection.getName());
		CollectionUiHelper.setHtmlText(notes, collection.getNotes());

		// May be UserViewModel.LOOKING_UP while the name is still being fetched.
		String ownerName = userViewModel.getUserName(collection.getOwner());
		// The observer of the collection this card showed before is dropped first.
		userViewModel.getUserNames().removeObserver(ownerObserver);
		// The own-collection case with a resolved name is settled at once. Any other case waits on
		// the names map until this owner's entry is neither missing nor LOOKING_UP, then shows
		// only the first word, e.g. "Ada Lovelace" becomes "Ada".
		if (collection.getOwner().equals(userUid) && !UserViewModel.LOOKING_UP.equals(ownerName)) {
			setOwner(collection, ownerName);
		} else {
			ownerObserver = map -> {
				String name = map.get(collection.getOwner());
				if (!UserViewModel.LOOKING_UP.equals(name) && name != null) {
					// Only the first name is shown
					String[] parts = name.split(" ", 2);
					setOwner(collection, parts[0]);
				}
			};
			// LiveData hands an active observer the latest map straight away, so a name that is
			// already cached shows without waiting for a change.
			userViewModel.getUserNames().observe(activity, ownerObserver);
		}

		// Users other than the current one
		int userCount = collection.getUserCount() - 1;
		// Example: a user count of 3 shows "2" with the share icon; counts of 1 or 0 hide both.
		if (userCount > 0) {
			userCountView.setText(String.valueOf(userCount));
			userCountView.setVisibility(View.VISIBLE);
			userCountImage.setVisibility(View.VISIBLE);
		} else {
			userCountView.setVisibility(View.GONE);
			userCountImage.setVisibility(View.GONE);
		}

		// The thumbnail URL comes from ThumbnailGenerator for this collection; without an image
		// URL the image view is removed from the layout.
		if (collection.getImageUrl() != null) {
			imageView.setVisibility(View.VISIBLE);
			GlideProvider.withContext(imageView.getContext())
					.load(ThumbnailGenerator.getThumbnailUrl(imageView.getContext(), collection))
					.apply(options)
					.into(imageView);
		} else {
			imageView.setVisibility(View.GONE);
		}
		// The observer only fires on changes, so the current counts are applied by hand because
		// this holder now shows a different collection.
		Map<String, Long> notificationMap = notificationsViewModel.getNotificationCounts().getValue();
		onChanged(notificationMap);
	}

	public void setUser(String user) {
		this.userUid = user;
	}

	/**
	 * Shows this collection's count on the badge, and hides the badge (keeping its space) when the
	 * count is missing or zero. Example: count 5 with oldCount 0 sets the text "5" and stores 5; a
	 * later 5 only makes the badge visible again.
	 */
	@Override
	public void onChanged(Map<String, Long> map) {
		if (collectionUid != null && badge != null) {
			Long count = map.get(collectionUid);
			if (count != null && count != 0) {
				if (!count.equals(oldCount)) {
					badge.setText(count + "");
					badge.setVisibility(View.VISIBLE);
					oldCount = count;
				} else {
					badge.setVisibility(View.VISIBLE);
				}
			} else {
				badge.setVisibility(View.INVISIBLE);
			}
		}
	}
}
