/*
 * Retained tab that lists a request's comments and lets logged-in users post new ones. setupView
 * styles the send button with the jurisdiction colour, then builds the list and fills it through
 * reloadListView. reloadListView rereads the comments from the request, creates or refreshes the
 * CommentAdapter and reports the count to the delegate. loadComments and sendComment call
 * JurisdictionService and reload the list in their completion handlers, and a lazily built
 * LoadingDialog tracks the send. The progress bar is only set by setupView, so loadComments must
 * not run before the view exists.
 */
package com.zenvemex.iyc.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.ApplicationUser;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.adapter.CommentAdapter;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.RequestComment;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.service.ServicesErrorHandler;
import com.zenvemex.iyc.util.LoadingDialog;
import com.zenvemex.iyc.util.Utils;

import java.util.List;

public class RequestViewCommentsFragment extends Fragment {

	/**
	 * Told the comment count on each reload; may be null.
	 */
	private CommentsCountDelegate delegate;

	public void setCommentsCountDelegate(CommentsCountDelegate delegate) {
		this.delegate = delegate;
	}

	private Request mRequest;
	private List<RequestComment> mRequestComments;

	private ProgressBar mProgressBar;

	private ViewGroup view;

	private ListView mListView;

	private LoadingDialog loadingDialog;

	/**
	 * The request is kept in fields, not arguments, and setRetainInstance keeps them across
	 * configuration changes.
	 */
	public static RequestViewCommentsFragment newInstance(Request request) {
		RequestViewCommentsFragment fragment = new RequestViewCommentsFragment();
		fragment.setRetainInstance(true);
		fragment.mRequest = request;
		fragment.mRequestComments = request.getRequestComments();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		/**
		 * Detach the previously created view from its old parent before a new
		 * one is inflated.
		 */
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null)
				parent.removeView(view);
		}

		try {
			view = (ViewGroup) inflater.inflate(
					R.layout.fragment_request_view_comments, container, false);

			setupView();

		} catch (InflateException e) {
		}

		return view;
	}

	
	/**
	 * Built on first use for whichever activity is attached then, and reused until onAttach clears
	 * it.
	 */
	public LoadingDialog getLoadingDialog() {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(getActivity());
		}
		return loadingDialog;
	}

	/**
	 * A retained instance is attached again after a configuration change, so its next dialog is
	 * built for the new activity.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		loadingDialog = null;
	}

	/**
	 * Runs when the activity is destroyed, also when a configuration change keeps this instance.
	 */
	@Override
	public void onDetach() {
		super.onDetach();

		// Checks the field first so a dialog is never created just to be dismissed. A hidden
		// dialog still holds its window, so it is dismissed too.
		if (loadingDialog != null) {
			getLoadingDialog().dismiss();
		}
	}

	@SuppressLint("WrongViewCast")
	void setupView() {

		RelativeLayout relativeLayout = (RelativeLayout) view
				.findViewById(R.id.relativeLayout);

		// Color.parseColor throws IllegalArgumentException if this string isn't a valid colour, so
		// a bad jurisdiction colour fails the whole setup.
		final String jurisdictionColor = ApplicationController
				.getCurrentJurisdiction().getColor_button();
		// Guests get the comment input area hidden; the list below is built either way.
		if (!ApplicationUser.isUserLoggedIn()) {
			relativeLayout.setVisibility(View.GONE);

		} else {

			final TextView sendCommentButton = (TextView) view
					.findViewById(R.id.sendCommentTextView);

			sendCommentButton.setBackgroundColor(Color
					.parseColor(jurisdictionColor));
			sendCommentButton.setTextColor(Color.parseColor("#ffffff"));
			sendCommentButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Login is checked again on click, because it can change after the view was
					// set up.
					if (ApplicationUser.isUserLoggedIn()) {
						sendComment();
					} else {
						Utils.toast(
								getActivity(),
								getString(R.string.error_comments_only_auth_users))
								.show();
					}
				}
			});

			// Below Lollipop the button is filled and turns outlined while pressed. Every branch
			// returns false, so the touch isn't consumed and the click listener still fires.
			sendCommentButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:

						sendCommentButton
								.setBackgroundColor(Color.TRANSPARENT);
						sendCommentButton.setTextColor(Color
								.parseColor(jurisdictionColor));
						return false;

					case MotionEvent.ACTION_UP:
						sendCommentButton.setBackgroundColor(Color
								.parseColor(jurisdictionColor));
						sendCommentButton.setTextColor(Color
								.parseColor("#ffffff"));
						return false;

					case MotionEvent.ACTION_CANCEL:
						sendCommentButton.setBackgroundColor(Color
								.parseColor(jurisdictionColor));
						sendCommentButton.setTextColor(Color
								.parseColor("#ffffff"));
						return false;

					default:
						break;
					}
					return false;
				}
			});
			
			// From Lollipop the look is inverted: the button starts outlined and fills while
			// pressed, and this listener replaces the one set above.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

				/**
				 * Send Comment Button
				 */

				sendCommentButton.setBackgroundColor(Color.TRANSPARENT);
				sendCommentButton.setTextColor(Color
						.parseColor(jurisdictionColor));

				sendCommentButton.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:

							sendCommentButton.setBackgroundColor(Color
									.parseColor(jurisdictionColor));
							sendCommentButton.setTextColor(Color
									.parseColor("#ffffff"));
							return false;

						case MotionEvent.ACTION_UP:
							sendCommentButton.setBackgroundColor(Color.TRANSPARENT);
							sendCommentButton.setTextColor(Color
									.parseColor(jurisdictionColor));
							return false;

						case MotionEvent.ACTION_CANCEL:
							sendCommentButton.setBackgroundColor(Color.TRANSPARENT);
							sendCommentButton.setTextColor(Color
									.parseColor(jurisdictionColor));
							return false;

						default:
							break;
						}
						return false;
					}
				});
			}	
		}

		setUpListView();

		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);

		reloadListView();
	}

	private void setUpListView() {

		/**
		 * Use this to avoid NPE
		 */
		if (view == null) {
			// Falls back to inflating without a parent when setUpListView runs before onCreateView
			// has set the view.
			view = (ViewGroup) getActivity().getLayoutInflater().inflate(
					R.layout.fragment_request_view_comments, null);
		}

		TextView textView = (TextView) view
				.findViewById(R.id.textViewLetterRight);
		mListView = (ListView) view.findViewById(R.id.listView);
		// The textViewLetterRight view is shown in place of the list whenever the adapter is
		// empty.
		mListView.setEmptyView(textView);
	}

	private void reloadListView() {
		// Reads the list again from the request each time, so the adapter and the count follow
		// what the request holds now.
		mRequestComments = mRequest.getRequestComments();
		if (mListView == null) {
			setUpListView();
		}
		// The adapter is made once; later calls hand the new list to its refresh.
		if (mListView != null && mListView.getAdapter() == null) {
			CommentAdapter commentAdapter = new CommentAdapter(getActivity(),
					mRequestComments);
			mListView.setAdapter(commentAdapter);
		} else {
			CommentAdapter commentAdapter = (CommentAdapter) mListView
					.getAdapter();
			commentAdapter.refresh(mRequestComments);
		}
		// Runs on every reload, including the first one during setupView, so a delegate set before
		// the view is created sees the initial count.
		if (delegate != null)
			delegate.updateCommentsCount(mRequestComments.size());
	}

	public void loadComments() {
		mProgressBar.setVisibility(View.VISIBLE);
		JurisdictionService.loadRequestComments(mRequest,
				new ServiceUtils.CompletionHandlerWithError() {

					@Override
					public void call(boolean success, GsonOpen010Error error) {
						// The list is reloaded whether or not the call succeeded.
						mProgressBar.setVisibility(View.GONE);

						reloadListView();

						// Only errors with a code of 501 or above go to the global handler; lower
						// codes and null errors end with just the reload.
						if (error != null && error.code >= 501) {
							ServicesErrorHandler.globalErrorHandler(error,
									getActivity());
						}
					}
				});
	}

	private void sendComment() {
		final EditText newCommentET = (EditText) view
				.findViewById(R.id.newCommentET);

		// Posting needs a request with a token; otherwise the user only gets a not-allowed toast.
		if (mRequest != null && mRequest.getToken() != null) {
			// Text must be longer than 10 characters: "hello there" (11) is sent, while "hello"
			// gets the too-short toast.
			if (newCommentET.getText() != null
					&& newCommentET.getText().toString().length() > 10) {

				getLoadingDialog().showWithMessage(
						getString(R.string.request_view_comments_dialog_content));
				JurisdictionService.sendRequestComment(mRequest, newCommentET
						.getText().toString(),
						new ServiceUtils.CompletionHandlerWithError() {

							@Override
							public void call(boolean success,
									GsonOpen010Error error) {
								// A screen closed during the send has nothing left to show.
								if (!isAdded())
									return;
								if (success) {

									// The box is cleared only on success, so after a failure the
									// text stays for a retry.
									newCommentET.setText(null);

									reloadListView();
									
									getLoadingDialog().hide();

								} else {
									// With an error object the dialog closes and the global
									// handler reports it; without one the dialog shows a retry
									// option.
									if (error != null) {
										getLoadingDialog().hide();
										ServicesErrorHandler
												.globalErrorHandler(error,
														getActivity());
									} else {
										getLoadingDialog()
												.showErrorWithMessage(
														getString(R.string.error_sending_comment),
														false,
														new LoadingDialog.OnActionListener() {

															@Override
															public void onRetry() {
																// Retry runs the whole send again, rereading the
																// text still in the box.
																sendComment();
															}

															@Override
															public void onCancel() {
																getLoadingDialog()
																		.hide();
															}
														});
									}
								}
							}
						});
			} else {

				Utils.toast(getActivity(),
						getString(R.string.error_comments_short)).show();
			}

		} else {

			Utils.toast(getActivity(),
					getString(R.string.error_comments_no_allow)).show();

		}
	}

	public interface CommentsCountDelegate {
		void updateCommentsCount(int count);
	}
}
