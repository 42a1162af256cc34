/*
 * Shows statistics for one forum module as a list inside a single card. The module id comes from
 * the fragment arguments, and LoadInfoTask runs when the activity is created, when a result with
 * request code 111 arrives, and when the refresh menu item is chosen. The task shows the progress
 * bar and loads the module in the background if its session has no details yet. It then builds one
 * InfoItem for each non-null count in ModuleDetails and passes them to InfoCardList, which renders
 * InfoCard rows under an InfoCardContent header. When loading fails or no count is present, the
 * empty view is shown instead, and when the fragment is still attached the progress bar fades out.
 */
package app.forum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.wellaren.R;

import entity.InfoItem;
import model.ForumSession;
import model.ModuleDetails;
import util.ColorUtils;
import util.ErrorLogger;
import common.DataResults;
import util.BackgroundTask;
import support.MenuIconTinter;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class ModuleInfoFragment extends Fragment {
	/**
	 * Set in onCreate; onCreateView, onActivityCreated and every inner class read it, so they rely
	 * on onCreate having run first.
	 */
	private ApplicationContext appContext;
	private CardViewNative cardView;
	private TextView emptyView;
	/**
	 * Holds the latest load; only the refresh menu checks it before starting another, while
	 * onActivityCreated and onActivityResult start a new task unconditionally.
	 */
	private LoadInfoTask loadTask;
	private long moduleId;
	/**
	 * Session for moduleId; loadInfo reads its details to decide whether the module must be loaded
	 * before its info is requested.
	 */
	private ForumSession module;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The arguments must exist; a missing key yields the Bundle default of 0.
		moduleId = getArguments().getLong("ARG_MODULE_ID");
		module = appContext.forumManager.getSession(moduleId);

		// view
		cardView = (CardViewNative) getActivity().findViewById(R.id.forum_cardinfoView);
		// Both views are found in the activity layout and start hidden, so neither is visible
		// until showInfo picks one.
		cardView.setVisibility(View.GONE);
		emptyView = (TextView) getActivity().findViewById(R.id.forum_infoemptyView);
		emptyView.setVisibility(View.GONE);

		// begin loading data
		loadTask = new LoadInfoTask();
		loadTask.execute(new Void[0]);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 111 triggers a reload; results for other codes are ignored.
		if (requestCode == 111) {

			// begin loading data
			loadTask = new LoadInfoTask();
			loadTask.execute(new Void[0]);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		appContext = (ApplicationContext) getActivity().getApplicationContext();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_info, menu);

		try {
			// Set icons color
			MenuItem item = menu.findItem(R.id.infoMenu_refresh);

			// When the contrast colour for the action bar background is white the refresh icon is
			// tinted white, otherwise black.
			if (ColorUtils.getContrastColor(appContext.themeSettings.getTheme().ActionBarBgColor) == Color.WHITE) {
				item.setIcon(R.drawable.ic_menu_refresh_black);
				MenuIconTinter.tint(appContext, item, R.color.white);
			} else {
				item.setIcon(R.drawable.ic_menu_refresh_black);
				MenuIconTinter.tint(appContext, item, R.color.black);
			}
		} catch (Exception ex) {
			// A failure while tinting is only logged, so the inflated menu is still shown.
			ErrorLogger.log(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The card layout is chosen by theme, dark or white.
		if (appContext.themeSettings.isDarkTheme())
			return inflater.inflate(R.layout.li_card, null);
		else
			return inflater.inflate(R.layout.li_card_white, null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.infoMenu_refresh) {
			// Prevents a second load from overlapping one that is still pending or running.
			if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
				loadTask = new LoadInfoTask();
				loadTask.execute(new Void[0]);
			}
		}

		// The item is not reported as consumed here; the result is whatever the superclass
		// returns.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

		setMenuVisibility(true);
	}

	private void fadeOutProgress() {
		try {
			// Called after the asynchronous load, when the fragment view may already be gone.
			if (getView() != null) {
				ProgressBar progressBar = (ProgressBar) getView().findViewById(
						R.id.forum_progressBar);
				Animation anim = AnimationUtils.loadAnimation(getActivity(),
						R.anim.fade_out);
				// The listener hides the bar at the end of the fade, because a view animation
				// alone does not change the view's visibility.
				anim.setAnimationListener(new ProgressFadeListener(progressBar));
				progressBar.startAnimation(anim);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	private void showProgress() {
		try {
			// With no fragment view this throws, and the exception is logged rather than stopping
			// the task.
			ProgressBar progressBar = (ProgressBar) getView().findViewById(
					R.id.forum_progressBar);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * One row of the list; a click shows the full subtitle as a long toast, since setupChildView
	 * may cut it short.
	 */
	private class InfoCard extends CardWithList.DefaultListObject {
		protected String title;
		protected String subtitle;
		protected int iconRes;

		public InfoCard(Card card) {
			super(card);
			setupClickAction();
		}

		private void setupClickAction() {
			this.setOnItemClickListener(new CardWithList.OnItemClickListener() {
				@Override
				public void onItemClick(LinearListView parent, View view,
						int position, CardWithList.ListObject card) {
					InfoCard mCard = (InfoCard) card;

					Toast.makeText(appContext, mCard.subtitle,
							Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Card header that shows the title, plus an image loaded through Fresco when imageUrl is set.
	 */
	private class InfoCardContent extends CardHeader {
		private String imageUrl;

		public InfoCardContent(Context context) {
			super(context, R.layout.forum_card_header);
		}

		@Override
		public void setupInnerViewElements(ViewGroup parent, View view) {
			if (view == null)
				return;

			SimpleDraweeView image = (SimpleDraweeView) view
					.findViewById(R.id.forum_card_header_iv);
			if (image != null) {
				// A null or empty URL hides the image view entirely.
				if (TextUtils.isEmpty(imageUrl)) {
					image.setVisibility(View.GONE);
				} else {
					try {
						// Passing the old controller lets Fresco reuse it; any parsing or build
						// error is logged and the header still gets its title.
						image.setController(Fresco.newDraweeControllerBuilder()
								.setImageRequest(
										ImageRequestBuilder
												.newBuilderWithSource(Uri.parse(imageUrl))
												.build())
								.setAutoPlayAnimations(false)
								.setOldController(image.getController())
								.build());
					} catch (Exception ex) {
						ErrorLogger.log(ex);
					}
				}
			}

			TextView textView = (TextView) view
					.findViewById(R.id.forum_card_header_tv);
			if (textView != null) {
				textView.setText(mTitle);
				// Title colour follows the theme: the dark-theme primary text colour or the light
				// one.
				if (appContext.themeSettings.isDarkTheme())
					textView.setTextColor(appContext.getResources().getColor(
							R.color.material_text_primary_dark));
				else
					textView.setTextColor(appContext.getResources().getColor(
							R.color.material_text_primary_light));
			}

		}
	}

	/**
	 * Card that builds its rows from items, so setItems must supply them before init runs.
	 */
	private class InfoCardList extends CardWithList {

		protected List<InfoItem> items;
		public List<InfoCard> cards;

		public InfoCardList(Context context) {
			super(context);
		}

		@Override
		public CardHeader initCardHeader() {
			InfoCardContent content = new InfoCardContent(getContext());
			content.setTitle(getString(R.string.Forum_Info));
			return content;
		}

		@Override
		public List initChildren() {
			// A fresh list on every call, so repeated initialisation does not duplicate rows.
			cards = new ArrayList<>();

			for (InfoItem item : items) {
				InfoCard card = new InfoCard(this);
				card.title = item.title;
				card.subtitle = item.subtitle;
				// All rows share the same info icon.
				card.iconRes = R.drawable.ic_info_black_24dp;

				cards.add(card);
			}

			return (List) cards;
		}

		@Override
		public int getChildLayoutId() {
			if (appContext.themeSettings.isDarkTheme()) {
				return R.layout.li_3l_light_card;
			} else {
				return R.layout.li_3l_light_card_white;
			}
		}

		@Override
		public View setupChildView(int position, CardWithList.ListObject card, View convertView, ViewGroup parent) {
			final TextView title = (TextView) convertView
					.findViewById(R.id.primary);
			final TextView subTitle = (TextView) convertView
					.findViewById(R.id.secondary);
			final ImageView icon = (ImageView) convertView
					.findViewById(R.id.icon);

			InfoCard infoCard = (InfoCard) card;
			title.setText(infoCard.title);
			// Subtitles longer than 20 characters keep their first 19 plus "...": a 25-character
			// value becomes 22 characters, while one of exactly 20 is shown in full.
			if (infoCard.subtitle.length() > 20) {
				subTitle.setText(infoCard.subtitle.substring(0, 19) + "...");
			} else {
				subTitle.setText(infoCard.subtitle);
			}
			icon.setImageResource(infoCard.iconRes);
			// The icon takes the subtitle's current text colour, so it matches whichever row
			// layout the theme selected.
			icon.setColorFilter(subTitle.getCurrentTextColor());

			return convertView;
		}

		@Override
		public void initCard() {

		}

		/**
		 * Items are assigned before init so that initChildren iterates the new list.
		 */
		public void setItems(List<InfoItem> items) {
			this.items = items;
			init();
		}
	}

	private class LoadInfoTask extends BackgroundTask {

		public LoadInfoTask() {

		}

		@Override
		public void onPreExecute() {
			showProgress();
		}

		@Override
		public Object doInBackground(Object... arg0) {
			return loadInfo((Void[]) arg0);
		}

		@Override
		public void onProgressUpdate(Object... values) {
			updateProgress((Void[]) values);
		}

		@Override
		public void onPostExecute(Object result) {
			showInfo((DataResults.LoadResult) result);
		}

		/**
		 * Loads the module first when the session lacks details, then asks for its info; any
		 * exception is logged and null returned, which showInfo treats as a failure.
		 */
		private DataResults.LoadResult loadInfo(Void... params) {
			try {

				if (module.details == null) {
					appContext.forumManager.loadModule(moduleId);
				}

				return appContext.forumManager.getModuleInfo(moduleId);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			return null;
		}

		private void updateProgress(Void... params) {

		}

		private void showInfo(DataResults.LoadResult loadResult) {

			// The result can arrive after the fragment is detached; then all UI work, including
			// the progress fade, is skipped.
			if (!isAdded())
				return;

			if (loadResult != null && loadResult.success && loadResult.data != null) {

				// DecimalFormat uses the default locale's grouping, so 12345 becomes "12,345" in
				// an English locale.
				Format df = new DecimalFormat();
				List<InfoItem> items = new ArrayList<>();

				// Each count adds a row only when non-null, in a fixed order: posts, threads,
				// members, guests, online, views. For example, posts = 1200 with every other count
				// null yields a single message-count row.
				if (((ModuleDetails) loadResult.data).posts != null) {
					InfoItem item = new InfoItem();
					item.title = getString(R.string.Forum_MessageCount);
					item.subtitle = df.format(((ModuleDetails) loadResult.data).posts);
					items.add(item);
				}

				if (((ModuleDetails) loadResult.data).threads != null) {
					InfoItem item = new InfoItem();
					item.title = getString(R.string.Forum_TopicCount);
					item.subtitle = df.format(((ModuleDetails) loadResult.data).threads);
					items.add(item);
				}

				if (((ModuleDetails) loadResult.data).members != null) {
					InfoItem item = new InfoItem();
					item.title = getString(R.string.Forum_MemberCount);
					item.subtitle = df.format(((ModuleDetails) loadResult.data).members);
					items.add(item);
				}

				if (((ModuleDetails) loadResult.data).guests != null) {
					InfoItem item = new InfoItem();
					item.title = getString(R.string.Forum_GuestCount);
					item.subtitle = df.format(((ModuleDetails) loadResult.data).guests);
					items.add(item);
				}

				if (((ModuleDetails) loadResult.data).online != null) {
					InfoItem item = new InfoItem();
					item.title = getString(R.string.Forum_OnlineCount);
					item.subtitle = df.format(((ModuleDetails) loadResult.data).online);
					items.add(item);
				}

				if (((ModuleDetails) loadResult.data).views != null) {
					InfoItem item = new InfoItem();
					item.title = getString(R.string.Forum_ViewCount);
					item.subtitle = df.format(((ModuleDetails) loadResult.data).views);
					items.add(item);
				}

				// Success with no counts present is shown the same way as a failure, but without a
				// toast.
				if (items.size() > 0) {

					InfoCardList list = new InfoCardList(appContext);
					list.setItems(items);

					// The first load sets the card, and later reloads replace it in the same view.
					if (cardView.getCard() == null) {
						cardView.setCard(list);
					} else {
						cardView.replaceCard(list);
					}

					cardView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					cardView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
			} else {
				cardView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);

				// A non-empty message from the failed result is shown as a long toast.
				if (loadResult != null && loadResult.message != null && loadResult.message.length() > 0) {
					Toast.makeText(
							getActivity(),
							loadResult.message,
							Toast.LENGTH_LONG).show();
				}
			}

			// Reached after both success and failure, so the bar fades once the views are updated.
			fadeOutProgress();
		}
	}

	private class ProgressFadeListener implements Animation.AnimationListener {

		private ProgressBar progressBar;

		public ProgressFadeListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Sets the bar to GONE only after the fade finishes, so it disappears smoothly and
			// does not take layout space afterwards.
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

	}

}
