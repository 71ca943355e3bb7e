/*
 * Previews a feed in a dialog before it is added, using the Feed passed through the arguments for
 * the header text, the icon address and the address to download. onCreate inflates the header and
 * list views and wires an adapter; onCreateDialog then puts those views into an AlertDialog and
 * starts FeedDownloadTask, so onCreate must run first. The task fetches the feed with OkHttp and
 * parses its RSS or Atom items with jsoup into parsedFeed, which the adapter then shows. When the
 * feed is not stored yet, an add button inserts it, files it under a category named after its
 * language and reports it to the host.
 */
package feed.reader.app.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import feed.reader.app.MyApplication;
import feed.reader.app.adapters.FeedPreviewAdapter;
import feed.reader.app.database.ReaderDatabase;
import feed.reader.app.listeners.FeedEventListener;
import feed.reader.app.listeners.FeedListener;
import feed.reader.app.models.Feed;
import feed.reader.app.models.FeedList;
import feed.reader.app.models.Setting;
import feed.reader.app.models.Article;
import feed.reader.app.parser.ContentUtils;
import feed.reader.app.parser.XmlFeedParser;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.DateParser;
import feed.reader.app.util.NetworkUtils;

import java.io.InputStream;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;
import org.jumborss.worldnews.R;

import timber.log.Timber;

public class RssPreviewDialogFragment extends DialogFragment {

    private ProgressBar progressBar;
    private View dialogView, headerView;
    /**
     * Shared by the UI thread and the download task: set to a fresh list when the download starts
     * and to the parsed result when it succeeds, then read by refreshAdapter.
     */
    private FeedList parsedFeed;
    /**
     * In this class getSiteUrl supplies the title shown and stored, getTitle the feed address that
     * is downloaded and looked up, getUrl the stored site address, and getDescription the icon
     * image address.
     */
    private Feed rssItem;
    private FeedEventListener feedListener;
    private FeedPreviewAdapter itemAdapter;

    public static RssPreviewDialogFragment newInstance(Feed item) {
        RssPreviewDialogFragment frag = new RssPreviewDialogFragment();
        Bundle args = new Bundle();
        // Stored as Serializable in the arguments so the Feed is still there when the fragment is
        // recreated.
        args.putSerializable("rssItem", item);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement FeedEventListener, the failed cast is only logged and
        // feedListener stays null.
        try {
            feedListener = (FeedEventListener) context;
        }
        catch (Exception ex) {
            Timber.d("onAttach() error= %s", ex.getMessage());
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        assert getArguments() != null;
        rssItem = (Feed) getArguments().getSerializable("rssItem");
        // Both views are inflated with no parent because they are later handed to the AlertDialog
        // builder as its content and its custom title.
        dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_explore_preview, null);
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_explore_preview_header, null);
        progressBar = dialogView.findViewById(R.id.progress_bar);
        RecyclerView itemList = dialogView.findViewById(R.id.preview_list);
        ImageView iconView = headerView.findViewById(R.id.header_icon);
        TextView titleView = headerView.findViewById(R.id.header_title);

        assert getActivity() != null;
        if (AppUtils.isLightTheme(getActivity())) {
            titleView.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_deepen));
        }
        else {
            titleView.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
        }

        try {
            // Parsing as HTML and taking text() strips tags and decodes entities in the title; on
            // failure the raw string is shown.
            titleView.setText(Jsoup.parse(rssItem.getSiteUrl(), "", Parser.htmlParser()).text());
        }
        catch (Exception ex) {
            titleView.setText(rssItem.getSiteUrl());
            Timber.d("onCreate(0) error= %s", ex.getMessage());
        }

        // The default icon is tinted light grey on dark themes and dark grey otherwise. It is both
        // the fallback image and Picasso's placeholder, while the error image is the same resource
        // untinted.
        Drawable defaultDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_rss_feed_black_48dp);
        try {
            assert defaultDrawable != null;
            if (AppUtils.isDarkTheme(getActivity())) {
                DrawableCompat.setTint(defaultDrawable, Color.LTGRAY);
            }
            else {
                DrawableCompat.setTint(defaultDrawable, Color.DKGRAY);
            }
        }
        catch (Exception ex) {
            Timber.d("onCreate(1) error= %s", ex.getMessage());
        }

        try {
            // An empty icon address skips Picasso and shows the tinted default icon.
            if (!TextUtils.isEmpty(rssItem.getDescription())) {
                Picasso.get().load(rssItem.getDescription())
                        .placeholder(defaultDrawable)
                        .error(R.drawable.ic_rss_feed_black_48dp)
                        .fit()
                        .centerCrop()
                        .into(iconView);
            }
            else {
                iconView.setImageDrawable(defaultDrawable);
            }
        }
        catch (Exception ex) {
            Timber.d("onCreate(2) error= %s", ex.getMessage());
        }

        itemList.setHasFixedSize(true);
        itemList.setLayoutManager(new LinearLayoutManager(getActivity()));
        itemList.setItemAnimator(new DefaultItemAnimator());
        // parsedFeed is null on first creation, so the adapter starts with an empty list until the
        // download replaces it.
        if (parsedFeed == null) {
            parsedFeed = new FeedList();
        }

        // A tap on a preview item opens its link externally; the long press opens the share
        // dialog for it.
        FeedListener previewListener = new FeedListener() {
            @Override
            public void onItemSelected(Feed item) {
                AppUtils.openInBrowser(RssPreviewDialogFragment.this.getActivity(), item.getLink());
            }
            @Override
            public void onItemContextMenu(Feed item) {
                Bundle bundle = AppUtils.buildShareBundle(
                        item.getTitle(),
                        item.getLink(),
                        item.getImageUrl(),
                        item.getLink(),
                        getString(R.string.scheme_my_app)
                );
                AppUtils.showShareDialog(RssPreviewDialogFragment.this.getActivity(), getFragmentManager(), bundle);
            }
        };
        itemAdapter = new FeedPreviewAdapter(getActivity(), parsedFeed);
        itemAdapter.setClickListener(previewListener);
        itemList.setAdapter(itemAdapter);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without an activity there is no context for the database or the builder, so a plain
        // dialog is returned.
        if (getActivity() == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        final ReaderDatabase database = ReaderDatabase.getInstance(getActivity());
        // The lookup uses the feed address; when that feed is already stored, the dialog gets only
        // the cancel button.
        boolean isFeedExists = database.isFeedExists(rssItem.getTitle());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCustomTitle(headerView);
        if (!isFeedExists) {
            builder.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String feedTitle = rssItem.getSiteUrl();
                    String feedUrl = rssItem.getTitle();
                    String feedSiteUrl = rssItem.getUrl();
                    // insertFeed receives the displayed title, the feed address and the site
                    // address; a result of -1 is treated as failure and then nothing more is done.
                    long feedId = database.insertFeed(feedTitle, feedUrl, feedSiteUrl);
                    if (feedId > -1) {
                        try {
                            String categoryTitle;
                            int feedCategoryId = 0;
                            boolean categoryFound = false;
                            // The feed's language becomes a category name: an existing category
                            // whose title matches it ignoring case is reused, otherwise a new one
                            // is created.
                            if (!TextUtils.isEmpty(rssItem.getLanguage())) {
                                categoryTitle = rssItem.getLanguage();
                                List<Setting> feedCategories = database.getSortedCategories();
                                if (feedCategories != null && !feedCategories.isEmpty()) {
                                    // The loop does not stop at the first match, so the last match
                                    // wins; with categories en (id 3) and EN (id 7) and language
                                    // en, id 7 is chosen.
                                    for (int i = 0; i < feedCategories.size(); i++) {
                                        if (feedCategories.get(i).getTitle().equalsIgnoreCase(categoryTitle)) {
                                            feedCategoryId = feedCategories.get(i).getId();
                                            categoryFound = true;
                                        }
                                    }
                                }
                                if (!categoryFound) {
                                    feedCategoryId = (int) database.insertCategory(new Setting(categoryTitle));
                                }
                                // An id of 0 or less leaves the feed without a category; an
                                // exception in this block is logged, and the feed is still
                                // reported below.
                                if (feedCategoryId > 0) {
                                    database.updateFeedCategory((int) feedId, feedCategoryId);
                                }
                            }
                        }
                        catch (Exception ex) {
                            Timber.d("onClick() updating feed category error= %s", ex.getMessage());
                        }
                        // The stored row is read back, so the listener receives the saved record
                        // rather than the preview item.
                        Article feed = database.getFeed(feedId);
                        if (feed != null) {
                            feedListener.onFeedAdded(feed);
                        }
                    }
                    // The dialog is dismissed whether or not the insert succeeded.
                    RssPreviewDialogFragment.this.getDialog().dismiss();
                }
            });
        }
        builder.setNegativeButton(getString(R.string.cancel), null);
        // The download starts each time the dialog is created, so a recreated dialog downloads the
        // feed again.
        new FeedDownloadTask().execute();
        return builder.create();
    }

    @SuppressLint("StaticFieldLeak")
    private class FeedDownloadTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // Reset first so that a failure below, or a response without success status,
                // leaves an empty list rather than an earlier result.
                parsedFeed = new FeedList();
                String feedUrl = rssItem.getTitle();
                OkHttpClient client = MyApplication.getInstance().getHttpClient();
                Response response = null;
                try {
                    response = NetworkUtils.buildHttpClient(client, true, 10, 10)
                            .newCall(buildRequest(feedUrl))
                            .execute();

                    if (response.isSuccessful()) {
                        // When the response headers name no charset, the body goes through the
                        // re-encoding path; otherwise jsoup decodes it with the named charset.
                        String encoding = AppUtils.getCharset(response.headers());
                        if (TextUtils.isEmpty(encoding)) {
                            parsedFeed = parseFeedStream(response.body().byteStream(), null, true);
                        }
                        else {
                            parsedFeed = parseFeedStream(response.body().byteStream(), encoding, false);
                        }
                    }
                }
                catch(Exception ex) {
                    Timber.d("doInBackground(1) error= %s", ex.getMessage());
                }
                finally {
                    // The stream and the body are closed in separate try blocks, so a failure
                    // closing one does not stop the other from being closed.
                    if (response != null) {
                        try {
                            response.body().byteStream().close();
                        }
                        catch (Exception ignore) { }
                    }
                    if (response != null) {
                        try {
                            response.body().close();
                        }
                        catch (Exception ignore) { }
                    }
                }
            }
            catch(Exception ex) {
                Timber.d("doInBackground() error= %s", ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String fullErrorMessage) {
            onDownloadFinished(fullErrorMessage);
        }

        /**
         * isAdded guards against the task finishing after the fragment has left its activity.
         */
        protected void onDownloadFinished(String errorMessage) {
            if (isAdded()) {
                hideProgress();
            }
        }
    }

    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        if (progressBar != null) {
            // INVISIBLE rather than GONE keeps the bar's space in the layout.
            progressBar.setVisibility(View.INVISIBLE);
        }
        refreshAdapter();
    }

    private void refreshAdapter() {
        try {
            if (!isAdded()) return;
            if (itemAdapter != null) {
                // The adapter gets the current parsedFeed, which is the empty list set at download
                // start if nothing was parsed.
                itemAdapter.setFeeds(parsedFeed);
                itemAdapter.notifyDataSetChanged();
            }
        }
        catch (Exception ex) {
            Timber.d("notifyDataSetChanged() error= %s", ex.getMessage());
        }
    }

    private FeedList parseFeedStream(InputStream stream, String charsetName, boolean reencode) {
        FeedList feedItems = new FeedList();
        // A null stream yields null; otherwise the result is never null but is left empty when
        // decoding or parsing throws.
        if (stream == null) return null;
        try {
            Document document;
            if (reencode) {
                // falls back to reading the stream as UTF-8 when the parser returns no text
                XmlFeedParser xmlParser = new XmlFeedParser();
                // The value returned by reEncodeInputStream is the document text. If it is empty,
                // the rest of the stream is read as UTF-8.
                String reEncoded = xmlParser.reEncodeInputStream(stream, rssItem.getTitle());
                String body;
                if (TextUtils.isEmpty(reEncoded)) {
                    body = IOUtils.toString(stream, "UTF-8");
                }
                else {
                    body = reEncoded;
                }
                // jsoup's XML parser keeps prefixed tag names such as content:encoded, which the
                // selectors below match in the ns|tag form.
                document = Jsoup.parse(body, "", Parser.xmlParser());
            }
            else {
                document = Jsoup.parse(stream, charsetName, "", Parser.xmlParser());
            }
            parseDocument(feedItems, document);
        }
        catch (Exception ex) {
            Timber.d("parseResponse() error= %s", ex.getMessage());
        }
        return feedItems;
    }

    private void parseDocument(FeedList feedItems, Document doc) {
        try {
            Elements items;
            boolean isRss;
            // Formats are tried in a fixed order and the first selector that finds any elements
            // wins: channel items, then Atom entries, then items under rdf:RDF, then items under
            // feed. Only Atom entries set isRss to false, which switches link and content lookup
            // to Atom element names.
            items = doc.select("channel").select("item");	// rss 2.0
            if (items.isEmpty()) {
                items = doc.select("feed").select("entry"); // Atom 1.0
                if (!items.isEmpty()) {
                    isRss = false;
                }
                else {
                    items = doc.select("rdf|rdf").select("item"); // rss 1.0
                    if (items.isEmpty()) {
                        items = doc.select("feed").select("item");
                    }
                    isRss = true;
                }
            }
            else {
                isRss = true;
            }
            if (!items.isEmpty()) {
                parseItems(feedItems, items, isRss);
            }
            else {
                // drop parsing
                Timber.w("parseDocXmlElements() error= channelItems, feedEntries, rdfItems & feedItems not found.");
                Timber.v("Document= %s", doc.toString());
            }
        }
        catch (Exception ex) {
            Timber.d("parseDocXmlElements() error= %s", ex.getMessage());
            Timber.v("Document= %s", doc.toString());
        }
    }

    private void parseItems(FeedList parsedFeedList, Elements elements, boolean isRssFeed) {
        // An exception on one element is swallowed, so the remaining items are still parsed.
        for (Element element : elements) {
            try {
                String articleTitle = selectText(element, "title");
                // Date tags are tried in this order and the first non-empty text wins, covering
                // RSS, Dublin Core, Atom and prefixed variants.
                String publishDate = selectText(element, "pubDate");
                if (TextUtils.isEmpty(publishDate)) {
                    publishDate = selectText(element, "dc|date");
                    if (TextUtils.isEmpty(publishDate)) {
                        publishDate = selectText(element, "updated");
                        if (TextUtils.isEmpty(publishDate)) {
                            publishDate = selectText(element, "published");
                            if (TextUtils.isEmpty(publishDate)) {
                                publishDate = selectText(element, "atom|updated");
                                if (TextUtils.isEmpty(publishDate)) {
                                    publishDate = selectText(element, "atom|published");
                                    if (TextUtils.isEmpty(publishDate)) {
                                        publishDate = selectText(element, "a10|updated");
                                        if (TextUtils.isEmpty(publishDate)) {
                                            publishDate = selectText(element, "date");
                                            if (TextUtils.isEmpty(publishDate)) {
                                                publishDate = selectText(element, "publishedDate");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Stays 0 when no date tag is found, while the raw date string is still stored on
                // the item.
                long publishedAt = 0;
                if (!TextUtils.isEmpty(publishDate)) {
                    publishedAt = DateParser.parse(publishDate, false);
                }
                String feedLink = "";
                if (isRssFeed) {
                    // RSS items carry the URL as the text of their link element.
                    feedLink = selectText(element, "link");
                }
                else {
                    // Atom links carry the URL in href: rel=alternate is preferred, then type
                    // text/html, then any link with an href. Only a link whose parent has the
                    // item's tag name is used.
                    Elements links = element.select("link[rel=alternate]");
                    if (links.isEmpty()) {
                        links = element.select("link[type=text/html]");
                        if (links.isEmpty()) {
                            links = element.select("link[href]");
                        }
                    }
                    if (!links.isEmpty()) {
                        for (Element link : links) {
                            if (link != null && link.parent().tagName().equals(element.tagName())) {
                                feedLink = link.attr("href");
                                break;
                            }
                        }
                    }
                }
                if (TextUtils.isEmpty(feedLink)) {
                    // check for feedburner original link
                    feedLink = selectText(element, "feedburner|origLink");
                    // If feedburner original link is not available, guid or id is checked.
                    // If it matches the URL pattern, it is used as the link.
                    if (TextUtils.isEmpty(feedLink)) {
                        try {
                            String guid = selectText(element, "guid");
                            if (TextUtils.isEmpty(guid)) {
                                guid = selectText(element, "id");
                            }
                            // Accepts http or https, then a host of letters, digits, underscores,
                            // slashes, hyphens or dots ending in a dot plus two to five letters or
                            // slashes, then any path characters. A guid such as a tag: identifier
                            // fails and is not used as the link. selectText returns an empty
                            // string rather than null, so matches never receives null.
                            if (guid.matches("^http(s{0,1})://[a-zA-Z0-9_/\\-\\.]+\\.([A-Za-z/]{2,5})[a-zA-Z0-9_/\\&\\?\\=\\-\\.\\~\\%]*")) {
                                feedLink = guid;
                            }
                        }
                        catch (Exception ignore) { }
                    }
                }
                // RSS prefers content:encoded, then description; Atom prefers content, then
                // summary.
                String content = isRssFeed ?
                        selectText(element, "content|encoded") :
                        selectText(element, "content");
                if (TextUtils.isEmpty(content)) {
                    content = isRssFeed ?
                            selectText(element, "description") :
                            selectText(element, "summary");
                }
                String featuredImgUrl = "";
                // The content is parsed as HTML to look for an image among its img tags, with the
                // item link passed along; if none is found, the raw item element is searched
                // instead.
                Document parsedContent = Jsoup.parse(content, "", Parser.htmlParser());
                Element body = parsedContent.body();
                if (body != null) {
                    featuredImgUrl = ContentUtils.findImageUrl(body.select("img"), feedLink);
                    if (TextUtils.isEmpty(featuredImgUrl)) {
                        try {
                            featuredImgUrl = ContentUtils.findImageUrlInElement(element, feedLink);
                        }
                        catch (Exception ignore) { }
                    }
                }
                Feed feedItem = new Feed();
                feedItem.setTitle(articleTitle);            // the article title
                feedItem.setPubDate(publishDate);           // the date the article published
                feedItem.setPubTime(publishedAt);           // the parsed publish time
                feedItem.setLink(feedLink);                 // the link of the web page or blog post
                feedItem.setImageUrl(featuredImgUrl);       // the featured image
                parsedFeedList.addFeed(feedItem);
            }
            catch (Exception ignore) { }
        }
    }

    /**
     * element.select searches every descendant, so the parent tag check keeps only matches whose
     * parent has the item's tag name; for example, a title nested inside another child is skipped.
     * Returns the first non-empty text, or an empty string when nothing matches or an exception
     * occurs.
     */
    private String selectText(Element element, String query) {
        try {
            Elements elements = element.select(query);
            if (!elements.isEmpty()) {
                for (Element el : elements) {
                    if (el != null && el.parent().tagName().equals(element.tagName())) {
                        String text = el.text();
                        if (!TextUtils.isEmpty(text)) {
                            return text;
                        }
                    }
                }
            }
        }
        catch (Exception ignore) { }
        return "";
    }

    private Request buildRequest(String requestUrl) {
        // HttpUrl.parse returns null for an address it cannot parse, and the builder then throws;
        // doInBackground catches and logs this, leaving the preview empty.
        return new Request.Builder()
                .url(HttpUrl.parse(requestUrl))
                .build();
    }
}
