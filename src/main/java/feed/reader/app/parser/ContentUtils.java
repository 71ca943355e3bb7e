package feed.reader.app.parser;

import android.text.TextUtils;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.select.Elements;

/**
 * Cleans the HTML of feed entries and finds their pictures and enclosures.
 */
public class ContentUtils {

    /** Markup that a reader shows nothing useful for, or that runs code. */
    private static final String UNWANTED = "script, style, iframe, object, embed, form, input, button, noscript";

    /** Removes scripts, frames, forms and one-pixel tracking images from entry HTML. */
    public static Element cleanElement(Element element) {
        element.select(UNWANTED).remove();
        for (Element img : element.select("img")) {
            if (isTrackingPixel(img) || TextUtils.isEmpty(img.attr("src"))) {
                img.remove();
            }
        }
        return element;
    }

    /** The absolute address of the first picture among imgs that isn't a tracking pixel, else "". */
    public static String findImageUrl(Elements imgs, String baseUrl) {
        for (Element img : imgs) {
            if (!isTrackingPixel(img)) {
                String url = absolute(baseUrl, img.attr("src"));
                if (!TextUtils.isEmpty(url)) {
                    return url;
                }
            }
        }
        return "";
    }

    /** A picture named by the item itself: media:content, media:thumbnail, an image enclosure or itunes:image. */
    public static String findImageUrlInElement(Element item, String baseUrl) {
        for (Element media : item.select("media|content[url], media|thumbnail[url], enclosure[url]")) {
            String type = media.attr("type");
            String medium = media.attr("medium");
            if (media.tagName().equals("media:thumbnail") || type.startsWith("image/") || medium.equals("image")
                    || (type.isEmpty() && medium.isEmpty() && media.tagName().equals("media:content"))) {
                return absolute(baseUrl, media.attr("url"));
            }
        }
        Element itunes = item.selectFirst("itunes|image[href]");
        return itunes == null ? "" : absolute(baseUrl, itunes.attr("href"));
    }

    public static String buildImageTag(String src) {
        return "<img src=\"" + Entities.escape(src) + "\"/>";
    }

    /** Links to the item's audio and video enclosures, "" when it has none. */
    public static String getEnclosureHtml(Element item) {
        StringBuilder html = new StringBuilder();
        for (Element enclosure : item.select("enclosure[url]")) {
            String type = enclosure.attr("type");
            if (type.startsWith("audio/") || type.startsWith("video/")) {
                String url = Entities.escape(enclosure.attr("url"));
                html.append("<p><a href=\"").append(url).append("\">").append(url).append("</a></p>");
            }
        }
        return html.toString();
    }

    private static boolean isTrackingPixel(Element img) {
        return img.attr("width").equals("1") && img.attr("height").equals("1");
    }

    private static String absolute(String baseUrl, String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        return TextUtils.isEmpty(baseUrl) ? url : StringUtil.resolve(baseUrl, url);
    }
}
