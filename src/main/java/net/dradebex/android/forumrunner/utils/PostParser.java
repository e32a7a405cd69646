/*
 * Turns a post's HTML into a tree of Android views by acting as the SAX content handler for a
 * TagSoup parser. convert() feeds the post text through the reader, and startElement, endElement
 * and characters drive a stack of vertical LinearLayouts: blockquote, div and a tags open a
 * layout, and their end tags attach it to the layout below or to the top layout. Text collects in
 * currentString and becomes a TextView whenever a layout opens or closes, an image starts, or
 * parsing ends. img sources queue up and are laid out as a thumbnail grid, while frimg images are
 * added at once at natural size.
 */
package net.dradebex.android.forumrunner.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.activity.ForumBrowserActivity;
import net.dradebex.android.forumrunner.activity.GalleryViewActivity;
import net.dradebex.android.forumrunner.activity.ProfileActivity;
import net.dradebex.android.forumrunner.activity.ThreadViewActivity;
import net.dradebex.android.forumrunner.data.Post;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class PostParser implements ContentHandler {
    /**
     * Containers that are open but not yet attached; the last entry is the innermost, and an empty
     * list means content goes straight into topLayout. Its size also picks the quote shade and the
     * text's left margin.
     */
    private ArrayList<LinearLayout> layoutStack;
    private LinearLayout topLayout;
    /**
     * Text gathered since the last flush, with whitespace already collapsed by characters().
     */
    private StringBuilder currentString = new StringBuilder();
    /**
     * Link target of the most recent a start tag, read back in endA, so a nested a replaces it.
     */
    private String href;
    /**
     * img src values waiting for dumpImages, which lays them out and clears the list.
     */
    private ArrayList<String> imageStack = new ArrayList<String>();
    /**
     * Each map pairs a full image URL under "img" with its thumbnail URL under "tmb"; the whole
     * list is also handed to the gallery on tap.
     */
    public ArrayList<HashMap<String, String>> frImages;

    private volatile ForumRunnerApplication mainApp;
    private ImageLoader imageLoader;
    private XMLReader mReader;

    public PostParser(ForumRunnerApplication app, Parser parser, ImageLoader imageLoader, ArrayList<HashMap<String, String>> images) {
        super();
        layoutStack = new ArrayList<LinearLayout>();
        mainApp = app;
        this.imageLoader = imageLoader;
        this.frImages = images;
        mReader = parser;
    }

    /**
     * Parse failures are rethrown unchecked. After parsing, images still queued are laid out first
     * and the remaining text goes last, both into topLayout when no container is open.
     */
    public void convert(Post post, LinearLayout topLayout) {
        this.topLayout = topLayout;
        mReader.setContentHandler(this);
        try {
            mReader.parse(new InputSource(new StringReader(post.postText)));
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }

        if (imageStack.size() > 0) {
            dumpImages();
        }

        outputCurrentString(topLayout);
    }

    /**
     * Collapses runs of three or more newlines to two, then drops newlines at both ends. Because
     * trim() runs inside the loop, end spaces are also removed, but only when a triple was found.
     * Example: "\n\nhi\n\n\n\nyo\n" becomes "hi\n\n\nyo" after the first pass and "hi\n\nyo" after
     * the second.
     */
    private String stripNewlines(String string) {
        while (string.contains("\n\n\n")) {
            string = string.replaceAll("\n\n\n", "\n\n").trim();
        }
        while (string.startsWith("\n")) {
            string = string.substring(1);
        }
        while (string.endsWith("\n")) {
            string = string.substring(0, string.length() - 1);
        }
        return string;
    }

    private void outputCurrentString(LinearLayout layout) {
        String out = stripNewlines(currentString.toString());
        // The buffer is cleared even when the text turns out empty, so whitespace left over never
        // carries into the next container.
        currentString.delete(0, currentString.length());

        if (out.equalsIgnoreCase("\n\n") || out.equalsIgnoreCase("\n") || out.length() == 0) {
            return;
        }

        TextView tv = new TextView(layout.getContext());
        tv.setText(out);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Indents text by 5 px on the left only when it sits inside a container, so top-level text
        // stays flush.
        lp.setMargins(layoutStack.size() > 0 ? 5 : 0, 5, 5, 5);
        tv.setLayoutParams(lp);
        layout.addView(tv);
    }

    @Override
    public void setDocumentLocator(Locator locator) {
    }

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) {
        handleStartTag(localName, attributes);
    }

    /**
     * Matches on the local name and ignores case. Tags not listed here, such as p or b, create no
     * layout, and their text simply flows into the current buffer.
     */
    private void handleStartTag(String tag, Attributes attributes) {
        // Handle <br>
        if (tag.equalsIgnoreCase("br")) {
            // The newline for br is added on its end event, which TagSoup reports right after the
            // start.
            return;
        } else if (tag.equalsIgnoreCase("blockquote")) {
            start(true);
            return;
        } else if (tag.equalsIgnoreCase("a")) {
            startA(attributes);
            return;
        } else if (tag.equalsIgnoreCase("img")) {
            startImg(attributes);
            return;
        } else if (tag.equalsIgnoreCase("frimg")) {
            startRawImg(attributes);
            return;
        } else if (tag.equalsIgnoreCase("div")) {
            start(true);
            return;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        handleEndTag(localName);
    }

    /**
     * Image tags need no end handling because startImg and startRawImg finish their work when the
     * tag opens.
     */
    private void handleEndTag(String tag) {
        if (tag.equalsIgnoreCase("br")) {
            currentString.append("\n");
            return;
        } else if (tag.equalsIgnoreCase("blockquote")) {
            end();
            return;
        } else if (tag.equalsIgnoreCase("div")) {
            end();
            return;
        } else if (tag.equalsIgnoreCase("a")) {
            endA();
            return;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Turns each space or newline into at most one space. It is dropped when the previous
        // character (in this chunk, else at the end of currentString, else taken as a newline for
        // an empty buffer) is already a space or newline. Example: buffer "a\n" and chunk "  b c"
        // give "a\nb c". Tabs and carriage returns are copied unchanged.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            char c = ch[i + start];
            if (c == ' ' || c == '\n') {
                char pred;
                int len = sb.length();
                if (len == 0) {
                    len = currentString.length();
                    if (len == 0) {
                        pred = '\n';
                    }
                    else {
                        pred = currentString.charAt(len - 1);
                    }
                }
                else {
                    pred = sb.charAt(len - 1);
                }
                if (pred != ' ' && pred != '\n') {
                    sb.append(' ');
                }
            }
            else {
                sb.append(c);
            }
        }

        currentString.append(sb);
        // Queued images are laid out before the TextView that will later hold this text, keeping
        // page order. A chunk that was only whitespace leaves the buffer empty, so it does not
        // split a run of images into separate grids.
        if (currentString.length() > 0 && imageStack.size() > 0) {
            dumpImages();
        }
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
    }

    /**
     * Creates the new container but does not attach it; end() or endA() adds it to its parent once
     * it is complete.
     */
    private void start(boolean border) {
        LinearLayout newLayout = new LinearLayout(topLayout.getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp.setMargins(0, 0, 0, 0);
        if (border) {
            // Quote shades rotate with depth: depth 0 is light, 1 medium, 2 dark, and 3 light
            // again. Links pass false and get no background.
            switch (layoutStack.size()%3) {
            case 0:
                newLayout.setBackgroundResource(R.drawable.lightquote);
                break;
            case 1:
                newLayout.setBackgroundResource(R.drawable.mediumquote);
                break;
            case 2:
                newLayout.setBackgroundResource(R.drawable.darkquote);
                break;
            }
        }
        newLayout.setLayoutParams(lp);
        newLayout.setOrientation(LinearLayout.VERTICAL);

        // Text read before the tag is flushed into the enclosing container before the push; done
        // after the push, it would land inside the new layout.
        if (layoutStack.size() > 0) {
            outputCurrentString(layoutStack.get(layoutStack.size() - 1));
        } else {
            outputCurrentString(topLayout);
        }

        layoutStack.add(newLayout);
    }

    /**
     * Requires an open container, matched by an earlier start(). Pending images and then text go
     * into the closing layout before it is popped and added to its parent. Its parent already
     * holds the content flushed before it opened, so the order is kept.
     */
    private void end() {
        if (imageStack.size() > 0) {
            dumpImages();
        }
        
        outputCurrentString(layoutStack.get(layoutStack.size() - 1));
        LinearLayout newLayout = layoutStack.remove(layoutStack.size() - 1);
        if (layoutStack.size() > 0) {
            LinearLayout top = layoutStack.get(layoutStack.size() - 1);
            top.addView(newLayout);
        } else {
            topLayout.addView(newLayout);
        }
    }

    private void startA(Attributes attributes) {
        // Reads the attribute with the empty namespace URI; the value is null when the tag has no
        // href.
        href = attributes.getValue("", "href");
        // A borderless container groups the link's text with anything nested inside it, such as
        // images.
        start(false);
    }

    /**
     * Flushing first places the grid after the text that came before the image. Only the source is
     * queued; the view is built later by dumpImages.
     */
    private void startImg(Attributes attributes) {
        if (layoutStack.size() > 0) {
            outputCurrentString(layoutStack.get(layoutStack.size() - 1));
        }
        else {
            outputCurrentString(topLayout);
        }
        imageStack.add(attributes.getValue("", "src"));
    }

    /**
     * Unlike img, the image is placed at once in the innermost container, wrapped in its own
     * full-width row and shown at natural size with 5 px margins.
     */
    private void startRawImg(Attributes attributes) {
        if (layoutStack.size() > 0) {
            outputCurrentString(layoutStack.get(layoutStack.size() - 1));
        } else {
            outputCurrentString(topLayout);
        }

        LinearLayout top = topLayout;
        if (layoutStack.size() > 0) {
            top = layoutStack.get(layoutStack.size() - 1);
        }

        final String url = attributes.getValue("", "src");

        LinearLayout.LayoutParams imageLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        imageLP.setMargins(5, 5, 5, 5);

        LinearLayout newLayout = new LinearLayout(top.getContext());
        newLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        top.addView(newLayout);

        ImageView imageView = new ImageView(newLayout.getContext());
        String cookieString = null;
        try {
            // Cookies stored for the image's host are sent with the request. A URL that cannot be
            // parsed is logged, and the image is then requested without cookies.
            cookieString = this.mainApp.cookieStore.getCookieStringForURI(new URI(url));
        } catch (Exception e) {
            e.printStackTrace();
        }
        imageLoader.bind(imageView, url, null, cookieString);
        imageView.setLayoutParams(imageLP);

        newLayout.addView(imageView);


    }

    /**
     * The stripped text is only used to test for emptiness; the TextView shows the buffer as
     * collected.
     */
    private void endA() {
        String out = stripNewlines(currentString.toString());
        if (out.equalsIgnoreCase("\n") || out.length() == 0) {
            currentString.delete(0, currentString.length());
            // A link without text keeps what it holds (an inline image, a quote)
            LinearLayout emptyLink = layoutStack.remove(layoutStack.size() - 1);
            if (emptyLink.getChildCount() > 0) {
                (layoutStack.size() > 0 ? layoutStack.get(layoutStack.size() - 1) : topLayout).addView(emptyLink);
            }
            return;
        }

        TextView tv = new TextView(topLayout.getContext());
        tv.setClickable(true);
        ArrayList<String> linkObject = new ArrayList<String>();
        linkObject.add(this.href);
        // The text is stored before the buffer is cleared below, since the click handler needs it
        // as the title for thread and forum screens.
        linkObject.add(currentString.toString());
        tv.setTag(linkObject);

        // The span text is built before the delete, because clearing first would leave the link
        // blank.
        SpannableString content = new SpannableString(currentString);
        currentString.delete(0, currentString.length());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        tv.setText(content);
        tv.setTextColor(Color.BLUE);

        tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View widget) {
                ArrayList<String> linkObject = (ArrayList<String>) widget.getTag();
                String url = linkObject.get(0);
                String urlTitle = linkObject.get(1);
                while (url.startsWith("\"") && url.length() > 0)
                    url = url.substring(1);
                while (url.endsWith("\"") && url.length() > 0)
                    url = url.substring(0, url.length() - 1);
                if (!url.startsWith("tt") && !url.startsWith("http"))
                    url = "http://" + url;
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    Context context = widget.getContext();
                    // The app's own tt scheme is routed by host, using the first path segment as a
                    // numeric id. A tt host that matches none of the three cases does nothing.
                    if (uri.getScheme() != null  && uri.getScheme().equals("tt") && uri.getHost() != null) {
                        if (uri.getHost().equals("threadTableView")) {
                            Intent i = new Intent(context, ThreadViewActivity.class);
                            i.putExtra("threadID", Integer.valueOf(uri.getPathSegments().get(0)));
                            i.putExtra("threadTitle", urlTitle);
                            context.startActivity(i);
                        }
                        else if (uri.getHost().equals("forumTableView")) {
                            Intent i = new Intent(context, ForumBrowserActivity.class);
                            i.putExtra("forumID", Integer.valueOf(uri.getPathSegments().get(0)));
                            i.putExtra("exitOnBack", true);
                            i.putExtra("forumName", urlTitle);
                            context.startActivity(i);
                        }
                        else if (uri.getHost().contains("profile")) {
                            Intent i = new Intent(context, ProfileActivity.class);
                            i.putExtra("userID", Integer.valueOf(uri.getPathSegments().get(0)));
                            context.startActivity(i);
                        }
                    }
                    else {
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        // Every other scheme is handed to any app that views it, with the
                        // browser's application-id extra set to this package.
                        i.putExtra("com.android.browser.application_id", context.getPackageName());
                        context.startActivity(i);
                    }
                }
            }
        }); 

        tv.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        tv.setPadding(0, 3, 0, 3);

        // The link text becomes the last child of the link's container, after any images flushed
        // into it, and the container is then attached to its parent.
        LinearLayout newLayout = layoutStack.remove(layoutStack.size() - 1);
        newLayout.addView(tv);

        if (layoutStack.size() > 0) {
            LinearLayout top = layoutStack.get(layoutStack.size() - 1);
            top.addView(newLayout);
        } else {
            topLayout.addView(newLayout);
        }
    }

    /**
     * Lays queued images out in rows of 90 dip squares, 3 per row in portrait and 4 in landscape.
     * A row starts at every index divisible by that count, so 7 images in portrait give rows of 3,
     * 3 and 1.
     */
    private void dumpImages() {
        LinearLayout top = topLayout;
        if (layoutStack.size() > 0) {
            top = layoutStack.get(layoutStack.size() - 1);
        }

        LinearLayout newLayout = null;

        LinearLayout.LayoutParams layerLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        LinearLayout.LayoutParams imageLP = new LinearLayout.LayoutParams(
                mainApp.getDIP(90),
                mainApp.getDIP(90)
        );

        imageLP.setMargins(5, 5, 5, 5);
        int num = 3;
        if (mainApp.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            num = 4;
        }
        for (int i = 0; i < imageStack.size(); i++) {
            // Index 0 always opens a row, so newLayout is set before any image is added to it.
            if ((i % num) == 0) {
                newLayout = new LinearLayout(top.getContext());
                newLayout.setLayoutParams(layerLP);
                top.addView(newLayout);
            }

            String url = imageStack.get(i).replaceAll("&amp;", "&");
            try {
                new URL(url);
            } catch (Exception e) {
                e.printStackTrace();
                // Not a valid URL? So try the next one
                continue;
            }
            ImageView imageView = new ImageView(newLayout.getContext());
            String cookieString = null;
            try {
                cookieString = this.mainApp.cookieStore.getCookieStringForURI(new URI(url));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The tag keeps the full-size URL for the gallery, while url is swapped below for a
            // thumbnail address.
            imageView.setTag(url);

            boolean found = false;
            for (int j = 0; j < frImages.size(); j++) {
                if (frImages.get(j).get("img").equals(url)) {
                    url = frImages.get(j).get("tmb");
                    found = true;
                    break;
                }
            }
            if (!found) {
                if (!url.contains("forumrunner/image.php")) {
                    // Unknown images are sent through the forum's image script for a 120 by 120
                    // thumbnail, with the original URL encoded as a query value. URLs that already
                    // point at that script are used as they are.
                    url = String.format("%s/forumrunner/image.php?url=%s&w=120&h=120", this.mainApp.getForumData().get("forumURL"), Uri.encode(url));
                }
            }
            imageLoader.bind(imageView, url, null, cookieString);
            imageView.setBackgroundResource(R.drawable.border);
            imageView.setClickable(true);
            imageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ImageView v = (ImageView) view;

                    Intent i = new Intent(v.getContext(), GalleryViewActivity.class);
                    i.putExtra("selectedImage", (String) v.getTag());
                    // Both the selected URL and the full image list travel as intent extras, which
                    // works because ArrayList and HashMap are Serializable.
                    i.putExtra("frImages", frImages);
                    v.getContext().startActivity(i);
                }
            });

            imageView.setLayoutParams(imageLP);

            newLayout.addView(imageView);
        }

        // Clearing stops the same images from being laid out again at the next text, container end
        // or the end of parsing.
        imageStack.clear();
    }

}
