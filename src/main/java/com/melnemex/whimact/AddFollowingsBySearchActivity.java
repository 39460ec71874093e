/*
 * Lets the signed-in user search other users by name or email, page through the matches, pick one
 * and add them to their following relation. A search intent, received at creation or through
 * onNewIntent, goes to parseIntent, which resets the list and calls loadUsers. loadUsers builds a
 * request with getQuery, runs it in the background and appends the results, then sets
 * mCurrentState from the page size. The scroll listener calls loadUsers again while that state is
 * STATE_LOAD_MORE, and mUserOffset makes each new page skip the rows already fetched. Tapping a
 * row enables the follow action, which saves the relation and closes the screen on success.
 */
package com.melnemex.whimact;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class AddFollowingsBySearchActivity extends ListActivity {

    /**
     * Number of users fetched so far for the current search. getQuery uses it as the skip for the
     * next page, and clearList resets it to 0.
     */
    private int mUserOffset;
    private ListView mUserListView;

    private View mEmptyView;
    private View mLoadingView;
    private TextView mErrorMessageTextView;

    private ParseQuery<ParseUser> mCurrentParseQuery;
    private ParseUser mCurrentUser;

    private String mQueryString;
    private String[] mQueryStrings;

    /**
     * Holds one of the Constants.STATE_* codes. Only STATE_LOAD_MORE lets scrolling start another
     * page; parseIntent and the query callback set it.
     */
    private int mCurrentState;
    /**
     * True from the moment a request starts until its callback runs, so scroll events in between
     * start nothing.
     */
    private boolean mIsLoading;
    /**
     * Row shown only while a later page loads. It is added to and removed from
     * mLoadingFooterWrapper, which stays attached as the list footer the whole time.
     */
    private View mLoadingFooter;
    private FrameLayout mLoadingFooterWrapper;

    private ArrayList<UserItem> mUsers = new ArrayList<>();

    private UserItemArrayAdapter mParseUserAdapter;

    /**
     * objectId of the tapped row, or null when nothing is picked. It is cleared on every new
     * search, and followUsersById reads it.
     */
    private String mSelectedUserId = null;

    //Action Bar Button
    private MenuItem mFollowButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_followings_by_search);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) findViewById(R.id.querySearchView);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        // Drops focus from the search field so it is not focused when the screen opens.
        searchView.clearFocus();

        mUserListView = getListView();
        // Single choice lets only one row be checked, which matches the single mSelectedUserId.
        mUserListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mUserListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItemIndex,
                                 int visibleItemCount, int totalItemCount) {
                if (mCurrentState != Constants.STATE_LOAD_MORE || mIsLoading) {
                    return;
                }

                // Index just past the last visible row, counted in the same positions as
                // totalItemCount.
                int lastInScreen = firstVisibleItemIndex + visibleItemCount;
                // Loads the next page once the visible window is within a page of the end.
                // totalItemCount counts the footer row, so with 40 users it is 41 and the load
                // starts when first visible + visible count reaches 21.
                if (lastInScreen >= (totalItemCount - Constants.USER_PER_PAGE)) {
                    loadUsers();
                }
            }
        });

        View swipeEmptyView = findViewById(android.R.id.empty);
        mErrorMessageTextView = (TextView) findViewById(R.id.errorMessageTextView);
        mEmptyView = findViewById(R.id.emptyView);
        mLoadingView = findViewById(R.id.loadingView);

        // Adapter for the search results.
        mParseUserAdapter = new UserItemArrayAdapter(
                getListView().getContext(),
                R.layout.checkable_user_item,
                mUsers);
        mUserListView.setAdapter(mParseUserAdapter);
        // The list shows the android.R.id.empty view when it has no result rows.
        mUserListView.setEmptyView(swipeEmptyView);
        mLoadingFooterWrapper = new FrameLayout(this);
        mLoadingFooter = getLayoutInflater().inflate(
                R.layout.list_loading_item, null, false);
        // The wrapper is an empty FrameLayout, so the footer takes no space until loadUsers puts
        // mLoadingFooter inside it.
        mUserListView.addFooterView(mLoadingFooterWrapper);

        // getQuery needs the current user to leave them out of the results, and followUsersById
        // needs them to update their relation.
        mCurrentUser = ParseUser.getCurrentUser();

        parseIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        parseIntent(intent);
    }

    /**
     * Parse the intent and perform search if the intent was initiated by SearchManager.
     *
     * @param intent intent which is passed to this activity.
     */
    private void parseIntent(Intent intent) {
        // Drops the previous search and cancels any request still running, so an old search cannot
        // append rows to a new one.
        mQueryString = null;
        mQueryStrings = null;
        if (mCurrentParseQuery != null) {
            mCurrentParseQuery.cancel();
            mCurrentParseQuery = null;
        }

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // The text is trimmed and lowercased, then split on runs of whitespace. For example, "
            // Ann   Lee " becomes "ann lee" and the words {"ann", "lee"}.
            String queryString = intent.getStringExtra(SearchManager.QUERY).trim().toLowerCase();
            if (!queryString.isEmpty()) {
                mQueryString = queryString;
                mQueryStrings = queryString.split("\\s+");
            }
        }

        // A non-empty query starts from page one. mIsLoading is reset here because the cancelled
        // request's callback may never clear it.
        if (mQueryString != null && !mQueryString.isEmpty()) {
            mIsLoading = false;
            mCurrentState = Constants.STATE_FIRST_LOAD;
            clearList();
            loadUsers();
        } else {
            // No query to page further with, so scrolling the old results loads nothing.
            mCurrentState = Constants.STATE_NO_MORE;
            showError(new NoQueryStringException());
            setLoading(false);
        }
    }

    /**
     * Resets paging, rows and selection so the next loadUsers fetches from offset 0.
     */
    private void clearList() {
        mUserOffset = 0;
        mUsers.clear();
        mSelectedUserId = null;
        // The menu may not be created yet on the first search
        if (mFollowButton != null) {
            mFollowButton.setEnabled(false);
        }
        mParseUserAdapter.notifyDataSetChanged();
    }

    private void loadUsers() {
        // Starts a request only when none is pending, so a call while one is in flight does
        // nothing.
        if (mCurrentParseQuery == null) {
            // The first page uses the full-screen loading view. Later pages keep the rows visible
            // and show the footer instead.
            if (mUsers.isEmpty()) {
                setLoading(true);
            } else {
                mLoadingFooterWrapper.addView(mLoadingFooter);
            }

            mIsLoading = true;
            mCurrentParseQuery = getQuery();
            mCurrentParseQuery.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> parseUsers, ParseException e) {
                    // Removing the footer does nothing when it was never added, as on the first
                    // page.
                    mLoadingFooterWrapper.removeView(mLoadingFooter);
                    if (e != null) {
                        showError(e);
                        // On failure mCurrentState is left unchanged. If it was STATE_LOAD_MORE, a
                        // later scroll tries the same page again.
                        mCurrentParseQuery = null;
                        mIsLoading = false;
                    } else {
                        CheckableUserItem userItem;
                        int resultSize = parseUsers.size();
                        if (resultSize > 0) {
                            for (ParseUser user : parseUsers) {
                                userItem = new CheckableUserItem(user);
                                mUsers.add(userItem);

                            }
                            mParseUserAdapter.notifyDataSetChanged();
                            mUserOffset += resultSize;

                            // Unchecks the newly added positions. For example, with 20 earlier
                            // rows and 20 new ones, mUserOffset becomes 40 and positions 20 to 39
                            // are cleared.
                            for (int i = mUserOffset - resultSize; i < mUserOffset; i++) {
                                mUserListView.setItemChecked(i, false);
                            }
                        } else if (mUsers.isEmpty()) {
                            showError(new EmptyListException());
                        }

                        // Fewer than USER_PER_PAGE rows means no more results. A full page allows
                        // another request, which may come back empty.
                        if (resultSize < Constants.USER_PER_PAGE) {
                            mCurrentState = Constants.STATE_NO_MORE;
                        } else {
                            mCurrentState = Constants.STATE_LOAD_MORE;
                        }

                        mCurrentParseQuery = null;
                        mIsLoading = false;
                    }
                }
            });
        }
    }

    /**
     * Builds one OR query with, for each search word, a case-insensitive regex match on first name
     * and another on last name. "ann lee" gives four subqueries. It relies on parseIntent having
     * set mQueryStrings and mQueryString, and loadUsers calls it only after a non-empty query.
     */
    private ParseQuery<ParseUser> getQuery() {
        List<ParseQuery<ParseUser>> matchingQueries = new ArrayList<>();
        for (String queryString : mQueryStrings) {
            ParseQuery<ParseUser> firstNameQuery = ParseUser.getQuery().whereMatches(
                    Constants.PARSE_USER_FIRST_NAME,
                    // Pattern.quote matches the word literally, so characters such as "." or "("
                    // are not read as regex syntax.
                    Pattern.quote(queryString),
                    "i");

            ParseQuery<ParseUser> lastNameQuery = ParseUser.getQuery().whereMatches(
                    Constants.PARSE_USER_LAST_NAME,
                    Pattern.quote(queryString),
                    "i");

            matchingQueries.add(firstNameQuery);
            matchingQueries.add(lastNameQuery);
        }

        // Only when the whole trimmed query has the shape of an email address does it add a fifth
        // kind of subquery, on the email field.
        if (Patterns.EMAIL_ADDRESS.matcher(mQueryString).matches()) {
            ParseQuery<ParseUser> emailMatchingQuery = ParseUser.getQuery().whereMatches(
                    Constants.PARSE_USER_EMAIL,
                    Pattern.quote(mQueryString),
                    "i");

            matchingQueries.add(emailMatchingQuery);
        }

        ParseQuery<ParseUser> query = ParseQuery.or(matchingQueries);
        // Leaves the current user out of the results.
        query.whereNotEqualTo(Constants.PARSE_OBJECT_ID, mCurrentUser.getObjectId());
        // Sorting by first name and then last name gives the pages one order, so skipping
        // mUserOffset rows carries on from the previous page.
        query.addAscendingOrder(Constants.PARSE_USER_FIRST_NAME);
        query.addAscendingOrder(Constants.PARSE_USER_LAST_NAME);
        // With 20 per page, the second request uses skip 20 and the third uses skip 40.
        query.setLimit(Constants.USER_PER_PAGE);

        if (mUserOffset > 0) {
            query.setSkip(mUserOffset);
        }

        return query;
    }

    /**
     * Show error message at the center of the screen.
     *
     * @param e Exception
     */
    private void showError(Exception e) {
        // This message is used for any exception not matched below, including ParseException,
        // whose details go to a toast instead.
        String errorMessage = getString(R.string.unknown_error_message);

        if (e instanceof EmptyListException) {
            errorMessage = getString(R.string.search_no_matches_found);

        } else if (e instanceof NoQueryStringException) {
            errorMessage = getString(R.string.search_use_search_view);

        } else if (e instanceof ParseException) {
            ParseException parseException = (ParseException) e;

            //Show toast message
            switch (parseException.getCode()) {
                case ParseException.CONNECTION_FAILED:
                case ParseException.TIMEOUT:
                    Toast.makeText(
                            AddFollowingsBySearchActivity.this,
                            getText(R.string.check_network_connection_message),
                            Toast.LENGTH_LONG).show();
                    break;
                case ParseException.COMMAND_UNAVAILABLE:
                    Toast.makeText(
                            AddFollowingsBySearchActivity.this,
                            getText(R.string.network_unstable_message),
                            Toast.LENGTH_LONG).show();
                    break;
                default:
                    Toast.makeText(
                            AddFollowingsBySearchActivity.this,
                            getText(R.string.unknown_error_message),
                            Toast.LENGTH_LONG).show();
                    break;
            }
        } else {
            // For other exceptions, a toast is shown only when rows are already on screen. With an
            // empty list, the centred text is enough.
            if (!mUsers.isEmpty()) {
                Toast.makeText(
                        AddFollowingsBySearchActivity.this,
                        getText(R.string.unknown_error_message),
                        Toast.LENGTH_LONG).show();
            }
        }

        //Show message on screen
        mErrorMessageTextView.setText(errorMessage);
        // Hides the loading view so the list and the message become visible again.
        setLoading(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_followings_by_contact, menu);
        mFollowButton = menu.findItem(R.id.action_follow);
        // The menu can be built after a row was already picked, so the button's state follows
        // mSelectedUserId instead of always starting disabled.
        mFollowButton.setEnabled(mSelectedUserId != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                result = true;
                break;
            case R.id.action_follow:
                followUsersById();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Adds a pointer to the selected user to the current user's following relation and saves the
     * current user. It expects mSelectedUserId to be set, and the follow button is enabled only
     * after a row is tapped.
     */
    private void followUsersById() {
        final ProgressBarDialog progressBarDialog = new ProgressBarDialog(this);
        progressBarDialog.show();

        ParseRelation<ParseUser> followingRelation =
                mCurrentUser.getRelation(Constants.PARSE_USER_FOLLOWING_RELATION);

        //Reference the User by objectId only
        ParseUser followedUser =
                ParseUser.createWithoutData(ParseUser.class, mSelectedUserId);
        // The relation change stays pending on mCurrentUser until the save below sends it.
        followingRelation.add(followedUser);

        mCurrentUser.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                progressBarDialog.dismiss();

                if (null != e) {
                    int toastMessageResource;
                    switch (e.getCode()) {
                        case ParseException.CONNECTION_FAILED:
                        case ParseException.TIMEOUT:
                            // Connection error
                            toastMessageResource = R.string.check_network_connection_message;
                            break;
                        case ParseException.COMMAND_UNAVAILABLE:
                            toastMessageResource = R.string.network_unstable_message;
                            break;
                        default:
                            toastMessageResource = R.string.unknown_error_message;
                            break;
                    }

                    Toast.makeText(
                            AddFollowingsBySearchActivity.this,
                            toastMessageResource,
                            Toast.LENGTH_LONG).show();

                    // On failure the screen stays open with the same selection, so the follow
                    // action can be tried again.
                    setLoading(false);
                } else {
                    Toast.makeText(
                            AddFollowingsBySearchActivity.this,
                            R.string.friend_list_updated_successfully,
                            Toast.LENGTH_LONG).show();

                    // Static flags on MainActivity asking for the friends tab and a refresh.
                    MainActivity.changeCurrentTab = MainActivity.TAB_FRIEND_LIST;
                    MainActivity.refreshCurrentTab = true;
                    // Closes the search screen only after the save has succeeded.
                    AddFollowingsBySearchActivity.this.finish();
                }
            }
        });
    }

    /**
     * On clicking a list item.
     * The item will be checked automatically.
     *
     * @param userListView listView which contains the item.
     * @param v            selected view
     * @param position     index of select item
     * @param id           id of selected view
     */
    @Override
    protected void onListItemClick(ListView userListView, View v, int position, long id) {
        super.onListItemClick(userListView, v, position, id);

        // Tapping the loading footer gives no UserItem, and a null item fails the instanceof check
        // below, so nothing is selected.
        UserItem userItem = (UserItem) userListView.getItemAtPosition(position);
        if (userItem instanceof CheckableUserItem) {
            CheckableUserItem selectedUser = (CheckableUserItem) userItem;
            mSelectedUserId = selectedUser.getObjectId();
            mFollowButton.setEnabled(true);
        }
    }

    /**
     * Set view to "loading" mode or normal mode
     *
     * @param isLoading loading flag.
     */
    private void setLoading(boolean isLoading) {
        // Loading mode shows the spinner and hides the list and the message view. Normal mode
        // shows both again, and the text set by showError or the rows decide what the user sees.
        if (isLoading) {
            mErrorMessageTextView.setText(R.string.loading);
            mLoadingView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            mUserListView.setVisibility(View.GONE);
        } else {
            mUserListView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used only as a marker type so that showError can choose the "use the search view" message.
     */
    public class NoQueryStringException extends Exception {
    }
}
