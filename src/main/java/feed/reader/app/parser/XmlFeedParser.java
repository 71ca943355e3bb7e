/*
 * Turns an RSS, RDF or Atom feed stream into saved article entries. parseFeed builds a Jsoup XML
 * document, either by first decoding the whole stream to text through reEncodeInputStream and
 * detectEncoding, or by letting Jsoup decode it with the given charset. parseDocument finds the
 * item elements and parseItems pulls title, date, author, link, content, image and summary from
 * each through the selectText-based helpers. Each item with a title or content is stored through
 * the database singleton. Errors are logged or ignored rather than thrown, so a caller gets no
 * result back and sees only the inserted rows.
 */
package feed.reader.app.parser;

import android.content.Context;
import android.text.TextUtils;

import feed.reader.app.database.ReaderDatabase;
import feed.reader.app.models.Entry;
import feed.reader.app.util.DateParser;
import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;
import timber.log.Timber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class XmlFeedParser {

    /**
     * Returns without effect for a null stream. Any exception from decoding, parsing or saving is
     * logged with the feed URL and swallowed, so a broken feed stores whatever entries were
     * inserted before the failure.
     */
    public void parseFeed(Context context, int feedID, String feedLink, InputStream feedInputStream, String feedCharset, boolean reEncode) {
        if (feedInputStream == null) {
            return;
        }
        try {
            Document doc;
            // With reEncode the charset argument is ignored and the encoding comes from the XML
            // declaration or from detection.
            if (reEncode) {
                String reEncoded = reEncodeInputStream(feedInputStream, feedLink);
                if (TextUtils.isEmpty(reEncoded)) {
                    // An empty result sends parsing back to the same stream, which
                    // reEncodeInputStream has already read, so this fallback normally yields
                    // nothing as well.
                    reEncoded = IOUtils.toString(feedInputStream, Charset.forName("UTF-8"));
                }
                doc = Jsoup.parse(reEncoded, "", Parser.xmlParser());
            } else {
                doc = Jsoup.parse(feedInputStream, feedCharset, "", Parser.xmlParser());
            }
            parseDocument(context, doc, feedID, feedLink);
        } catch (Exception e) {
            Timber.e("parseXml() error= %s feedUrl= %s", e.getMessage(), feedLink);
        }
    }

    /**
     * Selectors are tried in order: channel/item, feed/entry, rdf:rdf/item, then feed/item, and
     * the first non-empty set wins. Only feed/entry clears isRSS, so RDF items and feed/item are
     * read with the RSS field names. Exceptions here are dropped without logging.
     */
    private void parseDocument(Context context, Document doc, int feedID, String feedLink) {
        Elements items = new Elements();
        boolean isRSS = true;
        try {
            items = doc.select("channel").select("item");
            if (items.isEmpty()) {
                items = doc.select("feed").select("entry");
                if (!items.isEmpty()) {
                    isRSS = false;
                } else {
                    // In Jsoup selectors the pipe stands for the namespace colon, so this matches
                    // rdf:rdf elements; the same syntax is used for dc|date, content|encoded and
                    // the rest below.
                    items = doc.select("rdf|rdf").select("item");
                    if (items.isEmpty()) {
                        items = doc.select("feed").select("item");
                    }
                }
            }
            if (items.isEmpty()) {
                Timber.w("parseDocXmlElements() error= %s feedUrl= %s", NO_ITEMS_MESSAGE, feedLink);
            } else {
                parseItems(context, feedID, items, isRSS);
            }
        } catch (Exception e) {
        }
    }

    private void parseItems(Context context, int feedID, Elements items, boolean isRSS) {
        String entryAuthor;
        String content;
        String entryTitle;
        // Each item has its own try block, so one item that throws is skipped without stopping the
        // rest.
        for (Element item : items) {
            try {
                entryTitle = selectText(feedID, item, "title");
                String entryDate = getPubDate(feedID, item);
                // Stays 0 when no date text is found, while the raw date string is still stored as
                // is.
                long articleDate = 0;

                if (!TextUtils.isEmpty(entryDate)) {
                    articleDate = DateParser.parse(entryDate, false);
                }
                entryAuthor = getAuthor(feedID, item, isRSS);
                String absoluteUrl = getLink(feedID, item, isRSS);
                content = getContent(feedID, item, isRSS);
                // The content is reparsed as an HTML body and cleaned, and the cleaned HTML
                // replaces the raw text, so the image search and the summary both work on cleaned
                // markup.
                Element cleanedContent = ContentUtils.cleanElement(Jsoup.parse(content, "", Parser.htmlParser()).body());
                content = cleanedContent.html();
                String imageSrc = ContentUtils.findImageUrl(cleanedContent.select("img"), absoluteUrl);
                if (TextUtils.isEmpty(imageSrc)) {
                    try {
                        // Only when the content holds no usable image is the raw item element
                        // searched; a found image is put in front of the content as a tag so the
                        // stored content shows it.
                        imageSrc = ContentUtils.findImageUrlInElement(item, absoluteUrl);
                        if (!TextUtils.isEmpty(imageSrc)) {
                            content = ContentUtils.buildImageTag(imageSrc) + content;
                        }
                    } catch (Exception e) {
                    }
                }
                String description = makeSummary(content);
                // An item is skipped only when title and cleaned content are both empty; either
                // one alone is enough to save it.
                if (!(TextUtils.isEmpty(entryTitle) && TextUtils.isEmpty(content))) {
                    saveEntry(context, new Entry(feedID, entryTitle, entryAuthor, entryDate, articleDate, absoluteUrl, imageSrc, content, description));
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Get article date/time published
     */
    private String getPubDate(int feedID, Element item) {
        // The first non-empty value wins in this order: pubDate, dc:date, updated, published,
        // atom:updated, atom:published, a10:updated, date, publishedDate. Since selectText is
        // used, each match must sit directly under a tag named like the item.
        String entryDate;
        entryDate = selectText(feedID, item, "pubDate");
        if (TextUtils.isEmpty(entryDate)) { // dc:date
            entryDate = selectText(feedID, item, "dc|date");
            if (TextUtils.isEmpty(entryDate)) { // atom:updated
                entryDate = selectText(feedID, item, "updated");
                if (TextUtils.isEmpty(entryDate)) { // atom:published
                    entryDate = selectText(feedID, item, "published");
                    if (TextUtils.isEmpty(entryDate)) {
                        entryDate = selectText(feedID, item, "atom|updated");
                        if (TextUtils.isEmpty(entryDate)) {
                            entryDate = selectText(feedID, item, "atom|published");
                            if (TextUtils.isEmpty(entryDate)) {
                                entryDate = selectText(feedID, item, "a10|updated");
                                if (TextUtils.isEmpty(entryDate)) {
                                    entryDate = selectText(feedID, item, "date");
                                    if (TextUtils.isEmpty(entryDate)) {
                                        entryDate = selectText(feedID, item, "publishedDate");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return entryDate;
    }

    /**
     * Get article author
     */
    private String getAuthor(int feedID, Element item, boolean isRSS) {
        String entryAuthor;
        if (isRSS) {
            entryAuthor = selectText(feedID, item, "dc|creator");
        } else {
            entryAuthor = "";
            Element authorElement = item.getElementsByTag("author").first();
            if (authorElement != null) {
                Element authorName = authorElement.getElementsByTag("name").first();
                if (authorName != null) {
                    entryAuthor = authorName.text();
                }
            }
        }
        if (TextUtils.isEmpty(entryAuthor)) {
            entryAuthor = selectText(feedID, item, "author");
        }
        return entryAuthor;
    }

    /**
     * RSS reads the link element's text; Atom reads an href attribute, preferring rel=alternate,
     * then type=text/html, then any link with href, and takes the first whose parent tag matches
     * the item's tag.
     */
    private String getLink(int feedID, Element item, boolean isRSS) {
        String absoluteUrl;
        if (isRSS) {
            absoluteUrl = selectText(feedID, item, "link");
        } else {
            Elements links = item.select("link[rel=alternate]");
            if (links.isEmpty()) {
                links = item.select("link[type=text/html]");
                if (links.isEmpty()) {
                    links = item.select("link[href]");
                }
            }
            if (!links.isEmpty()) {
                absoluteUrl = "";
                for (Element link : links) {
                    if (link != null && link.parent().tagName().equals(item.tagName())) {
                        absoluteUrl = link.attr("href");
                        break;
                    }
                }
            } else {
                absoluteUrl = "";
            }
        }
        if (TextUtils.isEmpty(absoluteUrl)) {
            absoluteUrl = selectText(feedID, item, "feedburner|origLink");
            if (TextUtils.isEmpty(absoluteUrl)) {
                try {
                    absoluteUrl = selectText(feedID, item, "guid");
                    if (TextUtils.isEmpty(absoluteUrl)) {
                        absoluteUrl = selectText(feedID, item, "id");
                    }
                    if (!absoluteUrl.matches("^http(s{0,1})://[a-zA-Z0-9_/\\-\\.]+\\.([A-Za-z/]{2,5})[a-zA-Z0-9_/\\&\\?\\=\\-\\.\\~\\%]*")) {
                        absoluteUrl = "";
                    }
                } catch (Exception e) {
                    absoluteUrl = "";
                }
            }
        }
        return absoluteUrl;
    }

    /**
     * Get article content
     */
    private String getContent(int feedID, Element item, boolean isRSS) {
        // Content is chosen from fulltext, then content:encoded for RSS or content for Atom, then
        // description or summary. Enclosure HTML is appended in every case, even to empty text.
        String content = selectText(feedID, item, "fulltext");
        if (TextUtils.isEmpty(content)) {
            content = selectText(
                    feedID, item,
                    isRSS ? "content|encoded" : "content");
            if (TextUtils.isEmpty(content)) {
                content = selectText(
                        feedID, item,
                        isRSS ? "description" : "summary");
            }
        }
        return content + ContentUtils.getEnclosureHtml(item);
    }

    /**
     * Make article summary
     */
    private String makeSummary(String content) {
        // Raw HTML is cut to 2048 characters before parsing to bound the work, and the plain text
        // is then cut to 156 characters plus an ellipsis. A 300-character text gives its first 156
        // characters followed by the ellipsis, 157 in all, while text of 156 characters or fewer
        // is kept whole.
        String summary = "";

        if (!TextUtils.isEmpty(content)) {
            try {
                if (content.length() > 2048) {
                    content = content.substring(0, 2048);
                }
                summary = Jsoup.parse(content, "", Parser.htmlParser()).text();
            } catch (Exception e) {
            }
            try {
                if (summary.length() > 156) {
                    summary = summary.substring(0, 156) + "…";
                }
            } catch (Exception e) {
            }
        }
        return summary;
    }

    /**
     * Select the text of the first element matching the query whose parent has the same tag as the given element
     */
    private String selectText(int feedID, Element element, String query) {
        try {
            Elements elements = element.select(query);
            if (!elements.isEmpty()) {
                for (Element e : elements) {
                    if (e != null && e.parent().tagName().equals(element.tagName())) {
                        return e.text();
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Performs one database insert for each saved item.
     */
    private void saveEntry(Context context, Entry entry) {
        if (entry != null) {
            ReaderDatabase.getInstance(context).insertEntry(context, entry);
        }
    }

    /**
     * Warning text logged when none of the four item selectors matches.
     */
    private static final String NO_ITEMS_MESSAGE = "channelItems, feedEntries, rdfItems & feedItems not found.";

    /**
     * Reads the whole stream and decodes it with the encoding declared in the XML prolog,
     * falling back to a detected encoding.
     */
    public String reEncodeInputStream(InputStream inputStream, String feedLink) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            int bytes;
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which stops the loop.
            while ((bytes = inputStream.read(buffer)) > 0) {
                baos.write(buffer, 0, bytes);
            }
            // Decoded with the platform default charset only to find the encoding attribute, which
            // is plain ASCII in ASCII-compatible encodings.
            String feedXml = baos.toString();
            int encodingStart;
            String declaredEncoding = null;
            if (!TextUtils.isEmpty(feedXml)) {
                encodingStart = feedXml.indexOf("encoding=\"");
            } else {
                encodingStart = -1;
            }
            if (encodingStart > -1) {
                // The closing quote is searched from encodingStart + 11, one past the value's first
                // character, and the substring starts at encodingStart + 10, the length of encoding=".
                // For encoding="UTF-8" at index 20 the value is read from 30 to the next quote.
                // Only the first match in the whole text is used, so a later attribute is never
                // read.
                declaredEncoding = feedXml.substring(encodingStart + 10, feedXml.indexOf('"', encodingStart + 11));
            } else { // Try again with single quotes: encoding='
                if (!TextUtils.isEmpty(feedXml)) {
                    // encoding=' also has 10 characters, so the same offsets as in the
                    // double-quote branch apply.
                    encodingStart = feedXml.indexOf("encoding='");
                } else {
                    encodingStart = -1;
                }
                if (encodingStart > -1) {
                    declaredEncoding = feedXml.substring(encodingStart + 10, feedXml.indexOf("'", encodingStart + 11));
                }
            }
            // When no declaration was found or its value is empty, detection decides the encoding
            // instead.
            if (!TextUtils.isEmpty(declaredEncoding)) {
                // An unknown name taken from the declaration makes this constructor throw, which
                // leads to the catch below and its detected encoding.
                StringReader rd = new StringReader(new String(baos.toByteArray(), declaredEncoding));
                return IOUtils.toString(rd);
            } else {
                return detectEncoding(baos, feedLink);
            }
        } catch (Exception e) {
            Timber.e("reEncodeInputStream() error= %s feedUrl= %s", e.getMessage(), feedLink);
            // The stream has normally been read to its end by now, so the buffered bytes are
            // decoded with the detected encoding.
            IOUtils.copy(inputStream, baos);
            return detectEncoding(baos, feedLink);
        }
    }

    /**
     * ICU's detector rates its best guess from 0 to 100, and the guess is used only at 85 or
     * above. A confidence of 60, no match, an unknown name or a detector error all fall through to
     * UTF-8.
     */
    private String detectEncoding(ByteArrayOutputStream baos, String feedLink) throws IOException {
        try {
            CharsetDetector charsetDetector = new CharsetDetector();
            charsetDetector.setText(baos.toByteArray());
            CharsetMatch cm = charsetDetector.detect();
            if (cm != null && cm.getConfidence() >= 85) {
                String detectedEncoding = cm.getName().trim();
                StringReader rd = new StringReader(new String(baos.toByteArray(), detectedEncoding));
                return IOUtils.toString(rd);
            }
        } catch (Exception e) {
            Timber.e("detectEncoding() error= %s feedUrl= %s", e.getMessage(), feedLink);
        }
        // Decoding with a Charset object replaces malformed byte sequences instead of throwing, so
        // this fallback always returns text.
        StringReader rd = new StringReader(new String(baos.toByteArray(), Charset.forName("UTF-8")));
        return IOUtils.toString(rd);
    }
}
