/*
 * Turns one scene of a quest into a self-contained HTML string for a read-only preview, and also
 * returns the navigation and branch links that the string refers to by index. A single Ctx per
 * call gathers the output, the link lists and a stack of Frame entries; each include pushes a
 * frame, so an element id (scene name plus DOM index path, prefixed by the including element's id)
 * stays unique across nested scenes. Branching points read the caller's selection map to decide
 * which outcome to expand, and both links and outcomes are checked against the coverage set to
 * draw checkmarks. Rendering is a recursive walk, with renderChildren and renderElement calling
 * each other.
 */
package org.ralratia.aoqml.testrun;

import static org.ralratia.aoqml.testrun.TestRunPalette.hex;

import java.awt.Color;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ralratia.aoqml.model.Quest;
import org.ralratia.aoqml.model.Scene;
import org.ralratia.aoqml.model.SceneDocument;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Renders scene documents to a read-only HTML preview for the test run.
 * <p>
 * Body markup (paragraphs, lists, headings, emphasis ...) is rendered properly. Navigation elements become links,
 * branching points ({@code <challenge>}, {@code <has>}, {@code <fight>}, {@code <random>}, {@code <switch>})
 * become outcome selectors. Other game logic is echoed verbatim as "code chips" so the author can re-check what
 * is still to be implemented. Every path that has already been visited is marked with a checkmark in the
 * palette's covered color.
 */
public class SceneHtmlRenderer {

    /** Maximum nesting depth for included scenes. */
    public static final int MAX_INCLUDE_DEPTH = 16;

    /**
     * Cap on the text part of a navigation link's history label; truncate keeps 59 characters plus
     * an ellipsis when this is exceeded.
     */
    private static final int MAX_LABEL_LENGTH = 60;

    /** A scene entry on the rendering stack: scene + id prefix for nested (included) scenes. */
    private record Frame(Scene scene, String idPrefix) {}

    /** One visible outcome of a branching point: a label and the DOM element whose children lead there. */
    private record Outcome(Element element, String label) {}

    /** Mutable rendering context kept private to one render call. */
    private static final class Ctx {
        /**
         * Needed to resolve navigation and include targets relative to the scene being rendered.
         */
        final Quest quest;
        /**
         * Maps a branch id from elementId to the outcome index the user picked; an index outside
         * 0..outcomes-1 is treated as no selection.
         */
        final Map<String, Integer> selections;
        /**
         * Holds navigation keys ("elementId->sceneName") and outcome keys from TestRun.outcomeKey;
         * a match draws a checkmark.
         */
        final Set<String> coverage;
        final boolean expandAll;
        final TestRunPalette palette;

        /**
         * Single output buffer; every renderer appends to it in document order, so the call order
         * of the renderers decides the HTML order.
         */
        final StringBuilder out = new StringBuilder(8192);
        /**
         * The position in this list is the number used in "choice:N" hrefs, so entries are only
         * ever appended and the index is read before each add.
         */
        final List<RenderResult.NavLink> navLinks = new ArrayList<>();
        /**
         * Same scheme as navLinks, for "branch:N" hrefs.
         */
        final List<RenderResult.BranchLink> branchLinks = new ArrayList<>();
        /**
         * Stack of scenes being rendered: the root scene at the bottom and one frame per active
         * include above it.
         */
        final Deque<Frame> frames = new ArrayDeque<>();

        /**
         * Set when a quest tag with an end status is met; it suppresses the dead-end hint.
         */
        boolean questEnd = false;
        /**
         * Set when a branch with outcomes is shown without any expanded outcome, which changes the
         * dead-end hint into a softer note.
         */
        boolean hasCollapsedBranches = false;

        Ctx(Quest quest, Map<String, Integer> selections, Set<String> coverage, boolean expandAll,
            TestRunPalette palette) {
            this.quest = quest;
            this.selections = selections;
            this.coverage = coverage;
            this.expandAll = expandAll;
            this.palette = palette;
        }

        /** The scene whose content is currently being rendered (nested for includes). */
        Scene currentScene() {
            // Requires at least one frame; frames are pushed in renderRootScene and renderInclude
            // before any child is rendered, so element renderers always find one.
            return frames.peek().scene();
        }
    }

    /**
     * Renders the complete scene named {@code sceneName}.
     *
     * @param quest the quest (we need other scenes for navigation resolution)
     * @param sceneName scene name
     * @param branchSelections branch element id -> selected outcome index
     * @param coverage coverage keys of already visited paths
     * @param expandAll whether all branches are shown expanded
     * @param palette the colors to render with
     */
    public RenderResult render(Quest quest, String sceneName, Map<String, Integer> branchSelections,
                               Set<String> coverage, boolean expandAll, TestRunPalette palette) {

        // Fresh context per call, so results from earlier renders never leak into this one.
        Ctx ctx = new Ctx(quest, branchSelections, coverage, expandAll, palette);
        // The style block comes first because the banners and chips written later depend on its
        // classes.
        ctx.out.append(htmlHead(palette));

        // Unlike nested lookups, no current scene is passed here, since the name comes from the
        // caller and not from a scene's markup.
        Scene scene = quest.getScene(null, sceneName, false);
        if (scene == null || !scene.isDocument()) {
            renderMissingScene(sceneName, ctx);
        } else {
            SceneDocument doc = scene.getDocument();
            if (doc == null || doc.getDom() == null) {
                renderBrokenScene(scene, doc, ctx);
            } else {
                // A schema-invalid but parsed document is still rendered after a warning banner;
                // only a missing DOM stops rendering.
                if (!doc.isValid()) {
                    banner(ctx, palette.warnBackground, "<b>Szene ist nicht schema-g\u00fcltig</b> \u2014 "
                            + "Darstellung best effort:<br>" + escape(doc.getErrorMessage()).replace("\n", "<br>"));
                }
                renderRootScene(scene, ctx);
                // Runs after the whole tree has been walked, because it needs the final navLinks
                // and questEnd state.
                renderDeadEndHint(ctx);
            }
        }

        ctx.out.append("</body></html>");
        // Hands the HTML together with the link lists, so "choice:N" and "branch:N" hrefs can be
        // mapped back to their entries.
        return new RenderResult(ctx.out.toString(), ctx.navLinks, ctx.branchLinks, ctx.questEnd);
    }

    /**
     * Builds the stylesheet from the palette; the class names here (var, chip, warnchip, inc,
     * badge, mark) are the ones the element renderers emit.
     */
    private String htmlHead(TestRunPalette p) {
        return "<html><head><style>\n"
                + "body { background-color: " + hex(p.pageBackground) + "; color: " + hex(p.pageText) + "; font-family: SansSerif; }\n"
                + "a { color: " + hex(p.link) + "; }\n"
                + ".var { color: " + hex(p.link) + "; font-family: Monospaced; }\n"
                + ".chip { background-color: " + hex(p.chipBackground) + "; color: " + hex(p.chipText) + "; font-family: Monospaced; }\n"
                + ".warnchip { background-color: " + hex(p.chipBackground) + "; color: " + hex(p.warnText) + "; font-family: Monospaced; }\n"
                + ".inc { color: " + hex(p.chipText) + "; }\n"
                + ".badge { color: " + hex(p.chipText) + "; font-style: italic; }\n"
                + ".mark { background-color: " + hex(p.warnBackground) + "; }\n"
                + "</style></head><body>";
    }

    // ===========================================================================================
    // Scene-level renderers
    // ===========================================================================================

    private void renderMissingScene(String sceneName, Ctx ctx) {
        // The name is escaped because it comes from the caller and is put into HTML and an href.
        ctx.out.append("<h2>Szene '").append(escape(sceneName)).append("'</h2>");
        banner(ctx, ctx.palette.warnBackground, "Diese Szene existiert noch nicht \u2014 es gibt keine Datei '"
                + escape(sceneName) + ".xml'.");
        // An "edit:" href carries the scene name so a click can open or create that scene.
        ctx.out.append("<p><a href=\"edit:").append(escape(sceneName)).append("\">Szene im Editor anlegen und bearbeiten</a></p>");
    }

    private void renderBrokenScene(Scene scene, SceneDocument doc, Ctx ctx) {
        ctx.out.append("<h2>Szene '").append(escape(scene.getName())).append("'</h2>");
        // Falls back to a fixed message when no document or error text exists, so the banner is
        // never empty.
        String error = (doc != null && doc.getErrorMessage() != null) ? doc.getErrorMessage() : "Das XML der Szene konnte nicht gelesen werden.";
        banner(ctx, ctx.palette.warnBackground, "<b>Szene ist nicht lesbar:</b><br>" + escape(error).replace("\n", "<br>"));
        ctx.out.append("<p><a href=\"edit:").append(escape(scene.getName())).append("\">Szene im Editor \u00f6ffnen</a></p>");
    }

    private void renderRootScene(Scene scene, Ctx ctx) {
        // The root frame has an empty id prefix, so root-level ids look like "sceneName!1.2".
        ctx.frames.push(new Frame(scene, ""));
        Element root = scene.getDOM().getDocumentElement();
        // getAttribute returns an empty string for a missing attribute, so only an explicit
        // lib="true" adds the chip.
        String lib = root.getAttribute("lib");
        if ("true".equals(lib)) {
            chip(ctx, "Bibliotheks-Szene (lib=\"true\")");
        }
        renderChildren(root, ctx);
        // Popped after rendering so the stack is empty again once the scene is done.
        ctx.frames.pop();
    }

    private void renderDeadEndHint(Ctx ctx) {
        // A view that ends the quest or offers at least one navigation link is not a dead end.
        if (ctx.questEnd || !ctx.navLinks.isEmpty()) {
            return;
        }
        // A collapsed branch may still hide links, so only a note is shown instead of the dead-end
        // warning.
        if (ctx.hasCollapsedBranches) {
            ctx.out.append("<p><small class=\"inc\">Kein direkter Weiterweg auf dieser Ebene \u2014 "
                    + "Ausg\u00e4nge der Verzweigungen aufklappen.</small></p>");
        } else {
            banner(ctx, ctx.palette.warnBackground, "<b>Sackgasse:</b> Diese Ansicht hat weder eine "
                    + "weiterf\u00fchrende Auswahl noch ein Quest-Ende.");
        }
    }

    /**
     * A full-width one-cell table with a bgcolor attribute draws the colored box; innerHtml is
     * inserted as is, so callers must escape any user text themselves.
     */
    private void banner(Ctx ctx, Color background, String innerHtml) {
        ctx.out.append("<table width=\"100%\" cellspacing=\"0\" cellpadding=\"5\"><tr><td bgcolor=\"")
                .append(hex(background)).append("\">").append(innerHtml).append("</td></tr></table>");
    }

    // ===========================================================================================
    // Node dispatch
    // ===========================================================================================

    private void renderChildren(Node parent, Ctx ctx) {
        // Visits every child node, including text and comments, in document order; renderNode
        // decides what each one produces.
        NodeList children = parent.getChildNodes();
        for (int n = 0; n < children.getLength(); n++) {
            renderNode(children.item(n), ctx);
        }
    }

    private void renderNode(Node node, Ctx ctx) {
        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE -> renderElement((Element) node, ctx);
            // CDATA content is treated the same as plain text, so it is escaped and not passed
            // through as markup.
            case Node.TEXT_NODE, Node.CDATA_SECTION_NODE -> renderText(node.getNodeValue(), ctx);
            default -> {
                // comments, processing instructions etc. are ignored
            }
        }
    }

    /** Echoes text escaped (whitespace-only text becomes a single space) and highlights {@code ${...}} variables. */
    private void renderText(String text, Ctx ctx) {
        // Whitespace-only text becomes one space, which keeps words apart across elements without
        // copying indentation; for example "\n    " between two tags yields " ".
        if (text == null) {
            return;
        }
        if (text.trim().isEmpty()) {
            ctx.out.append(' ');
            return;
        }
        // Escaping comes before highlighting so that the var span added by highlightVars is the
        // only markup in the result.
        ctx.out.append(highlightVars(escape(text)));
    }

    private void renderElement(Element el, Ctx ctx) {
        // Dispatch uses the raw node name, so a namespace prefix on a tag would send it to the
        // default branch.
        String tag = el.getNodeName();
        switch (tag) {
            // --- body markup: rendered properly ---
            case "h1", "h2", "h3", "h4", "h5", "h6" -> {
                passthrough(tag, el, ctx);
            }
            // These tags share names with HTML and are copied as the same tag, with their children
            // rendered recursively.
            case "p", "div", "ul", "ol", "li", "b", "strong", "i", "em", "cite", "span" -> {
                passthrough(tag, el, ctx);
            }
            case "br" -> ctx.out.append("<br>");
            case "hr" -> ctx.out.append("<hr>");
            // Wraps the content in the entities for the low and high double quote marks instead of
            // an HTML q element.
            case "q" -> {
                ctx.out.append("&#8222;");
                renderChildren(el, ctx);
                ctx.out.append("&#8220;");
            }
            // Descriptions are shown in italics.
            case "desc" -> passthrough("i", el, ctx);
            case "mark" -> {
                ctx.out.append("<span class=\"mark\">");
                renderChildren(el, ctx);
                ctx.out.append("</span>");
            }

            // --- hyperlinks ---
            case "a" -> renderExternalLink(el, ctx);
            // The image is not loaded; its src is only shown in a chip.
            case "img" -> chip(ctx, "Bild: " + el.getAttribute("src"));

            // --- navigation ---
            case "choice" -> renderNavElement(el, ctx, "Auswahl", null);
            // The fallback label names the direction when a dir attribute exists, for example
            // dir="north" gives "Pfad north".
            case "path" -> renderNavElement(el, ctx, "Pfad", "Pfad" + (el.getAttribute("dir").isEmpty() ? "" : " " + el.getAttribute("dir")));
            case "go" -> renderNavElement(el, ctx, "Gehe", "gehe zu");
            case "item-select" -> renderNavElement(el, ctx, "Item-Auswahl", "Gegenstand w\u00e4hlen");
            case "take" -> renderNavElement(el, ctx, "Nehmen", "nimm");
            // A paths container turns into a paragraph, so the links inside it stay on one line.
            case "paths" -> passthrough("p", el, ctx);
            // Quest tags can both end the quest and carry a follow-up target, so they get their
            // own renderer.
            case "quest" -> renderQuestTag(el, ctx);

            // --- include ---
            case "include" -> renderInclude(el, ctx);

            // --- multi-outcome branching (branching points) ---
            case "challenge" -> renderChallenge(el, ctx);
            case "has" -> renderHas(el, ctx);
            case "fight" -> renderFight(el, ctx);
            case "random" -> renderRandom(el, ctx);
            case "switch" -> renderSwitch(el, ctx);

            // --- game logic: echoed verbatim as code chips ---
            case "if" -> renderIfChip(el, ctx);
            // Game logic elements are shown as text chips and are not run.
            case "set" -> renderSetChip(el, ctx);
            case "store" -> renderStoreChip(el, ctx);
            case "get", "fetch" -> renderVarSpan(el, ctx);
            case "retain" -> renderRetain(el, ctx);
            // The name attribute is passed unescaped here because chip escapes its whole text.
            case "replay" -> chip(ctx, "Replay '" + el.getAttribute("name") + "' \u2014 im Spiel erscheinen hier "
                    + "die gesammelten Retain-Bl\u00f6cke");

            // --- transparent / framing ---
            case "scene" -> renderChildren(el, ctx);

            // --- everything else: echo the tag verbatim, still render children ---
            default -> {
                // The chip shows the unknown tag with its attributes, and the content is still
                // rendered, so text inside unknown elements stays visible.
                fallbackChip(el, ctx);
                renderChildren(el, ctx);
            }
        }
    }

    // ===========================================================================================
    // Element renderers
    // ===========================================================================================

    private void passthrough(String htmlTag, Element el, Ctx ctx) {
        // htmlTag is always a fixed literal from the switch, never taken from the document, so it
        // is not escaped.
        ctx.out.append('<').append(htmlTag).append('>');
        renderChildren(el, ctx);
        ctx.out.append("</").append(htmlTag).append('>');
    }

    /**
     * External links are shown underlined and not as anchors, so a click cannot leave the preview;
     * the href is only shown as a badge.
     */
    private void renderExternalLink(Element el, Ctx ctx) {
        ctx.out.append("<u>");
        renderChildren(el, ctx);
        ctx.out.append("</u>");
        String href = el.getAttribute("href");
        if (!href.isEmpty()) {
            ctx.out.append(" <small class=\"badge\">(Link: ").append(escape(href)).append(")</small>");
        }
    }

    /**
     * A link is produced only when the target is a literal, resolvable scene name; empty, variable
     * or unknown targets fall back to chips and add no navLinks entry.
     */
    private void renderNavElement(Element el, Ctx ctx, String kind, String fallbackLabel) {
        String target = el.getAttribute("target");
        if (target.isEmpty()) {
            fallbackChip(el, ctx);
            return;
        }
        // Any '$' marks an interpolated target whose value is only known at play time.
        if (target.indexOf('$') >= 0) {
            chip(ctx, kind + " \u2192 " + target + " (variables Ziel, nicht aufl\u00f6sbar)");
            return;
        }
        // Lookup is relative to the scene in the current frame, so inside an include the included
        // scene is the context.
        Scene resolved = ctx.quest.getScene(ctx.currentScene(), target, false);
        if (resolved == null) {
            warnChip(ctx, kind + " \u2192 '" + target + "': Ziel nicht gefunden");
            return;
        }

        // All whitespace runs collapse to one space, so multi-line link text becomes a single
        // label.
        String text = el.getTextContent() == null ? "" : el.getTextContent().replaceAll("\\s+", " ").trim();
        if (text.isEmpty()) {
            text = (fallbackLabel == null || fallbackLabel.isEmpty() ? "" : fallbackLabel + " ") + "\u2192 " + target;
        }

        // The key joins the element's scoped id and the resolved scene name, so the same link in
        // an included scene gets a different key than in its source scene.
        String coverageKey = elementId(el, ctx) + "->" + resolved.getName();
        String historyLabel = kind + ": " + truncate(text, MAX_LABEL_LENGTH);

        // Read before the add, so it equals the new entry's position and matches the "choice:N"
        // href written below.
        int index = ctx.navLinks.size();
        ctx.navLinks.add(new RenderResult.NavLink(resolved.getName(), historyLabel, coverageKey));

        if (ctx.coverage.contains(coverageKey)) {
            appendCoveredMark(ctx);
        }
        // The label is escaped first and then gets variable highlighting, in the same order as
        // renderText.
        ctx.out.append("<a href=\"choice:").append(index).append("\">").append(highlightVars(escape(text))).append("</a>");
        appendConditionBadge(el, ctx);
    }

    private void appendCoveredMark(Ctx ctx) {
        // Checkmark in the palette's covered color, followed by a non-breaking space so it stays
        // next to its label.
        ctx.out.append("<font color=\"").append(hex(ctx.palette.covered)).append("\"><b>&#10003;</b></font>&nbsp;");
    }

    private void appendConditionBadge(Element el, Ctx ctx) {
        // Both badges only echo the condition text; nothing is evaluated here.
        String enabled = el.getAttribute("enabled");
        if (!enabled.isEmpty()) {
            ctx.out.append(" <small class=\"badge\">[nur wenn: ").append(highlightVars(escape(enabled))).append("]</small>");
        }
        String confirm = el.getAttribute("confirm");
        if (!confirm.isEmpty()) {
            ctx.out.append(" <small class=\"badge\">[R\u00fcckfrage: ").append(highlightVars(escape(confirm))).append("]</small>");
        }
    }

    private void renderQuestTag(Element el, Ctx ctx) {
        String status = el.getAttribute("status");
        String frequency = el.getAttribute("frequency");
        // Only these five status values count as quest end; any other non-empty status becomes a
        // plain chip.
        boolean end = status.equals("rejected") || status.equals("aborted") || status.equals("finished")
                || status.equals("failed") || status.equals("ended");
        if (end) {
            ctx.questEnd = true;
            banner(ctx, ctx.palette.questEnd, "<b>&#10022; Quest-Ende</b> <small>(status=\"" + escape(status) + "\""
                    + (frequency.isEmpty() ? "" : ", frequency=\"" + escape(frequency) + "\"") + ")</small>");
        } else if (!status.isEmpty()) {
            // This text is not escaped here because chip escapes it.
            chip(ctx, "quest status=\"" + status + "\"" + (frequency.isEmpty() ? "" : " frequency=\"" + frequency + "\""));
        }
        // A quest tag may also carry a follow-up target: treat like a navigation element
        if (!el.getAttribute("target").isEmpty()) {
            // Separates the end banner or status chip from the follow-up link.
            ctx.out.append(' ');
            renderNavElement(el, ctx, "Folge-Quest", "Folge-Quest");
        }
    }

    /**
     * Renders the target scene's content inline in a framed table, within a new frame, so its ids
     * and relative lookups refer to that scene.
     */
    private void renderInclude(Element el, Ctx ctx) {
        String target = el.getAttribute("target");
        if (target.isEmpty()) {
            fallbackChip(el, ctx);
            return;
        }
        // As with navigation, a '$' in the target means it cannot be resolved in the preview.
        if (target.indexOf('$') >= 0) {
            chip(ctx, "include \u2192 " + target + " (variables Ziel, nicht aufl\u00f6sbar)");
            return;
        }
        Scene targetScene = ctx.quest.getScene(ctx.currentScene(), target, false);
        // When the scene object exists but has no document, an "[anlegen]" link lets the author
        // create it.
        if (targetScene == null || !targetScene.isDocument()) {
            warnChip(ctx, "include \u2192 '" + target + "': Ziel nicht gefunden");
            if (targetScene != null) {
                ctx.out.append(" <small><a href=\"edit:").append(escape(targetScene.getName())).append("\">[anlegen]</a></small>");
            }
            return;
        }
        // Cycle / depth guard
        for (Frame frame : ctx.frames) {
            if (frame.scene() == targetScene) {
                warnChip(ctx, "include \u2192 '" + targetScene.getName() + "': Zyklus \u2014 Szene ist bereits eingebunden");
                return;
            }
        }
        // The root frame counts too, so at most 16 frames are ever on the stack, which means 15
        // levels of include below the root.
        if (ctx.frames.size() >= MAX_INCLUDE_DEPTH) {
            warnChip(ctx, "include \u2192 '" + targetScene.getName() + "': maximale Einbindungstiefe (" + MAX_INCLUDE_DEPTH + ") erreicht");
            return;
        }

        SceneDocument doc = targetScene.getDocument();
        if (doc == null || doc.getDom() == null) {
            warnChip(ctx, "include \u2192 '" + targetScene.getName() + "': XML nicht lesbar");
            ctx.out.append(" <small><a href=\"edit:").append(escape(targetScene.getName())).append("\">[bearbeiten]</a></small>");
            return;
        }

        ctx.out.append("<table width=\"100%\" cellspacing=\"0\" cellpadding=\"2\">")
                .append("<tr><td><small class=\"inc\">&#9656; eingebunden: <b>").append(escape(targetScene.getName()))
                .append("</b> &nbsp;<a href=\"edit:").append(escape(targetScene.getName())).append("\">[bearbeiten]</a></small></td></tr>")
                .append("<tr><td>");
        // The prefix is computed before the push, from the including frame, so an include inside
        // "start" at path 0.3 gives ids like "start!0.3>lib!2".
        ctx.frames.push(new Frame(targetScene, elementId(el, ctx) + ">"));
        // Only the children of the included root element are rendered; the root element itself and
        // any lib attribute on it are skipped.
        renderChildren(doc.getDom().getDocumentElement(), ctx);
        // Popped before the closing tags so the rest of the including scene goes on in its own
        // frame.
        ctx.frames.pop();
        ctx.out.append("</td></tr></table>");
    }

    /**
     * The retained content is shown inline under a note, even though the header says its output
     * appears at the replay position.
     */
    private void renderRetain(Element el, Ctx ctx) {
        ctx.out.append("<table width=\"100%\" cellspacing=\"0\" cellpadding=\"2\">")
                .append("<tr><td><small class=\"inc\">&#9656; Retain '").append(escape(el.getAttribute("name")))
                .append("' \u2014 Ausgabe erfolgt an der Replay-Stelle</small></td></tr>")
                .append("<tr><td>");
        renderChildren(el, ctx);
        ctx.out.append("</td></tr></table>");
    }

    // --- branching points ---

    private void renderChallenge(Element el, Ctx ctx) {
        // The detail line shows talent, else quality, else "?", and then any mod and name.
        StringBuilder detail = new StringBuilder();
        detail.append(firstNonEmptyAttribute(el, "talent", "quality", "?"));
        if (!el.getAttribute("mod").isEmpty()) {
            detail.append(", mod ").append(el.getAttribute("mod"));
        }
        if (!el.getAttribute("name").isEmpty()) {
            detail.append(", name ").append(el.getAttribute("name"));
        }
        // Success comes before failure only if the document lists it first, because outcomes keep
        // document order and their index is the selection key.
        List<Outcome> outcomes = collectOutcomes(el, "success", "failure");
        renderBranch(el, "Probe", detail.toString(), outcomes, ctx);
    }

    private void renderHas(Element el, Ctx ctx) {
        StringBuilder detail = new StringBuilder();
        // Lists each non-empty attribute as name=value in this fixed order, for example item=key,
        // min=1.
        for (String attr : new String[]{"item", "talent", "attribute", "quality", "name", "equipped", "companion", "min", "max", "val"}) {
            String value = el.getAttribute(attr);
            if (!value.isEmpty()) {
                if (detail.length() > 0) {
                    detail.append(", ");
                }
                detail.append(attr).append("=").append(value);
            }
        }
        List<Outcome> outcomes = collectOutcomes(el, "success", "failure");
        renderBranch(el, "Bedingung", detail.toString(), outcomes, ctx);
    }

    private void renderFight(Element el, Ctx ctx) {
        StringBuilder detail = new StringBuilder();
        // Rival and friend names are read from the NPC groups nested in the fight element.
        String rivals = npcNames(el, "rivals");
        String friends = npcNames(el, "friends");
        if (!rivals.isEmpty()) {
            detail.append("gegen ").append(rivals);
        }
        if (!friends.isEmpty()) {
            detail.append(detail.length() > 0 ? ", " : "").append("mit ").append(friends);
        }
        // Every direct child named victory, defeat, draw or escape becomes one outcome, in
        // document order.
        List<Outcome> outcomes = collectOutcomes(el, "victory", "defeat", "draw", "escape");
        renderBranch(el, "Kampf", detail.toString(), outcomes, ctx);
    }

    private String npcNames(Element fight, String groupTag) {
        StringBuilder names = new StringBuilder();
        // Only direct children with the group tag are read, but getElementsByTagName then finds
        // npc elements at any depth below them.
        for (Node child = fight.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(groupTag)) {
                NodeList npcs = ((Element) child).getElementsByTagName("npc");
                for (int n = 0; n < npcs.getLength(); n++) {
                    Element npc = (Element) npcs.item(n);
                    // The empty-string fallback means an NPC without name, npctype or npc
                    // attributes still adds a comma slot to the list.
                    String name = firstNonEmptyAttribute(npc, "name", "npctype", "npc");
                    if (names.length() > 0) {
                        names.append(", ");
                    }
                    names.append(name);
                }
            }
        }
        return names.toString();
    }

    private void renderRandom(Element el, Ctx ctx) {
        List<Outcome> outcomes = new ArrayList<>();
        // Counts only case elements, so non-case children do not skip numbers.
        int caseNumber = 0;
        for (Node child = el.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("case")) {
                Element caseEl = (Element) child;
                // Numbering starts at 1, for example the second case with factor="3" is labeled
                // "Fall 2 (factor 3)".
                caseNumber++;
                StringBuilder label = new StringBuilder("Fall " + caseNumber);
                if (!caseEl.getAttribute("factor").isEmpty()) {
                    label.append(" (factor ").append(caseEl.getAttribute("factor")).append(')');
                }
                if (!caseEl.getAttribute("if").isEmpty()) {
                    label.append(" (if ").append(caseEl.getAttribute("if")).append(')');
                }
                outcomes.add(new Outcome(caseEl, label.toString()));
            }
        }
        // The count attribute, if present, goes into the header detail.
        String detail = el.getAttribute("count").isEmpty() ? "" : "count=" + el.getAttribute("count");
        renderBranch(el, "Zufall", detail, outcomes, ctx);
    }

    private void renderSwitch(Element el, Ctx ctx) {
        List<Outcome> outcomes = new ArrayList<>();
        for (Node child = el.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element branch = (Element) child;
            // Only case, null and else children become outcomes, and each keeps its position in
            // document order as its index.
            switch (branch.getNodeName()) {
                case "case" -> {
                    StringBuilder label = new StringBuilder();
                    // The empty-string fallback makes an absent value skip the quotes.
                    String value = firstNonEmptyAttribute(branch, "val", "value", "name", "");
                    if (!value.isEmpty()) {
                        label.append('\'').append(value).append('\'');
                    }
                    // A range after a value gets one separating space; trim removes the leading
                    // space that rangeSuffix adds.
                    if (!branch.getAttribute("min").isEmpty() || !branch.getAttribute("max").isEmpty()) {
                        label.append(label.length() > 0 ? " " : "").append(rangeSuffix(branch).trim());
                    }
                    if (label.length() == 0) {
                        // The number is the outcome's position among all outcomes collected so
                        // far, including any null or else before it.
                        label.append("Fall ").append(outcomes.size() + 1);
                    }
                    outcomes.add(new Outcome(branch, label.toString()));
                }
                case "null" -> outcomes.add(new Outcome(branch, "(leer)"));
                case "else" -> outcomes.add(new Outcome(branch, "sonst"));
                default -> {
                    // ignore unexpected elements inside a switch
                }
            }
        }
        // The header shows the name, attribute or quality being switched on, else "?".
        String subject = firstNonEmptyAttribute(el, "name", "attribute", "quality", "?");
        renderBranch(el, "Verzweigung", subject, outcomes, ctx);
    }

    /** Collects the direct children of the given result tag names (e.g. success/failure). */
    private List<Outcome> collectOutcomes(Element el, String... tags) {
        // Children are scanned once in document order, so each outcome's index in the list is
        // stable for one document.
        List<Outcome> outcomes = new ArrayList<>();
        for (Node child = el.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String tag = child.getNodeName();
            // The inner loop matches a child against the wanted tags and stops at the first match,
            // so each child adds at most one outcome.
            for (String expected : tags) {
                if (tag.equals(expected)) {
                    Element branch = (Element) child;
                    // The label is the translated tag plus any min/max range, for example "Erfolg
                    // (ab 5)".
                    outcomes.add(new Outcome(branch, outcomeLabel(tag) + rangeSuffix(branch)));
                    break;
                }
            }
        }
        return outcomes;
    }

    /**
     * Tags not listed are returned unchanged.
     */
    private String outcomeLabel(String tag) {
        return switch (tag) {
            case "success" -> "Erfolg";
            case "failure" -> "Misserfolg";
            case "victory" -> "Sieg";
            case "defeat" -> "Niederlage";
            case "draw" -> "Unentschieden";
            case "escape" -> "Flucht";
            default -> tag;
        };
    }

    /** Outcome elements may carry min/max; formats them as a range suffix. */
    private String rangeSuffix(Element el) {
        // Missing attributes read as empty strings, so neither bound present gives "".
        String min = el.getAttribute("min");
        String max = el.getAttribute("max");
        if (!min.isEmpty() && !max.isEmpty()) {
            return " (" + min + "\u2026" + max + ")";
        }
        if (!min.isEmpty()) {
            return " (ab " + min + ")";
        }
        if (!max.isEmpty()) {
            return " (bis " + max + ")";
        }
        return "";
    }

    /** Renders one branching point: outcome selector row + the content of the selected outcome. */
    private void renderBranch(Element el, String typeLabel, String detail, List<Outcome> outcomes, Ctx ctx) {
        // The branch id is both the selection map key and the base for outcome coverage keys, so
        // it must be computed in the same frame as the links.
        String branchId = elementId(el, ctx);
        // The named anchor lets the BranchLink point back to this box; it is a hash, so two
        // different ids can give the same anchor.
        String anchor = "b-" + Integer.toHexString(branchId.hashCode());
        Integer selected = ctx.selections.get(branchId);
        // A stale or out-of-range stored index, for example 3 when only two outcomes exist, counts
        // as no selection.
        boolean hasValidSelection = selected != null && selected >= 0 && selected < outcomes.size();

        ctx.out.append("<a name=\"").append(anchor).append("\"></a>");
        ctx.out.append("<table width=\"100%\" cellspacing=\"0\" cellpadding=\"5\">");
        ctx.out.append("<tr><td bgcolor=\"").append(hex(ctx.palette.boxHeader)).append("\">")
                .append("<b>").append(typeLabel).append("</b>");
        if (detail != null && !detail.isEmpty()) {
            ctx.out.append(": ").append(highlightVars(escape(detail)));
        }

        // Each outcome gets one selector link whether or not it is expanded, so every branch
        // outcome adds one BranchLink entry.
        for (int i = 0; i < outcomes.size(); i++) {
            Outcome outcome = outcomes.get(i);
            // selected is unboxed for the comparison; hasValidSelection being true ensures it is
            // not null here.
            boolean isSelected = hasValidSelection && selected == i;
            // Coverage is checked per outcome index, so reordering outcome elements in a scene
            // changes which checkmarks appear.
            boolean isCovered = ctx.coverage.contains(TestRun.outcomeKey(branchId, i));
            // Read before the add, so it matches the "branch:N" href written below.
            int linkIndex = ctx.branchLinks.size();
            ctx.branchLinks.add(new RenderResult.BranchLink(branchId, i, typeLabel + " \u2192 " + outcome.label(), anchor));

            ctx.out.append(" &nbsp;[ ");
            if (isCovered) {
                appendCoveredMark(ctx);
            }
            if (isSelected) {
                ctx.out.append("<b>&#9656; ");
            }
            // The selected outcome is shown in bold with a triangle marker.
            ctx.out.append("<a href=\"branch:").append(linkIndex).append("\">").append(escape(outcome.label())).append("</a>");
            if (isSelected) {
                ctx.out.append("</b>");
            }
            ctx.out.append(" ]");
        }
        // A branch without recognized outcome children still shows its header, plus this note.
        if (outcomes.isEmpty()) {
            ctx.out.append(" <small class=\"badge\">(keine Ausg\u00e4nge definiert)</small>");
        }
        ctx.out.append("</td></tr>");

        // Expand-all shows every outcome whatever the selection; otherwise only the selected one
        // is shown, or a hint to click one.
        if (ctx.expandAll) {
            for (Outcome outcome : outcomes) {
                renderOutcomeRow(outcome, ctx);
            }
        } else if (hasValidSelection) {
            // Only the chosen outcome's content is rendered, so links inside other outcomes are
            // not added to navLinks.
            renderOutcomeRow(outcomes.get(selected), ctx);
        } else if (!outcomes.isEmpty()) {
            // Flags that outcomes exist but none is shown, which renderDeadEndHint uses.
            ctx.hasCollapsedBranches = true;
            ctx.out.append("<tr><td bgcolor=\"").append(hex(ctx.palette.boxBackground)).append("\">")
                    .append("<small class=\"inc\">Ausgang anklicken, um den Zweig aufzuklappen.").append("</small></td></tr>");
        }

        ctx.out.append("</table>");
    }

    /**
     * Renders the outcome element's children under an "bei <label>:" caption in the branch's
     * table.
     */
    private void renderOutcomeRow(Outcome outcome, Ctx ctx) {
        ctx.out.append("<tr><td bgcolor=\"").append(hex(ctx.palette.boxBackground)).append("\">")
                .append("<small class=\"inc\">bei ").append(escape(outcome.label())).append(":</small><br>");
        renderChildren(outcome.element(), ctx);
        ctx.out.append("</td></tr>");
    }

    // --- game logic chips (verbatim) ---

    private void renderIfChip(Element el, Ctx ctx) {
        // The chip echoes the subject, any equals/contains/null comparison and the then/else
        // texts.
        StringBuilder text = new StringBuilder("if ");
        text.append(firstNonEmptyAttribute(el, "name", "attribute", "quality", "?"));
        // Each comparator with a value is added in this fixed order.
        for (String comparator : new String[]{"equals", "contains", "null"}) {
            if (!el.getAttribute(comparator).isEmpty()) {
                text.append(' ').append(comparator).append("=\"").append(el.getAttribute(comparator)).append('"');
            }
        }
        // An inline then/else attribute is shown, and any child content is still rendered below
        // the chip.
        if (!el.getAttribute("then").isEmpty()) {
            text.append(" \u2192 dann: \"").append(el.getAttribute("then")).append('"');
        }
        if (!el.getAttribute("else").isEmpty()) {
            text.append(" | sonst: \"").append(el.getAttribute("else")).append('"');
        }
        chip(ctx, text.toString());
        // The children of the if are rendered as well.
        renderChildren(el, ctx);
    }

    private void renderSetChip(Element el, Ctx ctx) {
        // The null fallback tells a set without any target attribute apart, and that case falls
        // back to the raw tag chip.
        String lhs = firstNonEmptyAttribute(el, "name", "attribute", "quality", "talent", null);
        if (lhs == null) {
            fallbackChip(el, ctx);
            return;
        }
        String operator = " = ";
        String rhs = firstNonEmptyAttribute(el, "val", "value", null);
        // inc takes precedence over dec, and either one replaces val; with none of them the value
        // is shown as an ellipsis.
        if (!el.getAttribute("inc").isEmpty()) {
            operator = " += ";
            rhs = el.getAttribute("inc");
        } else if (!el.getAttribute("dec").isEmpty()) {
            operator = " -= ";
            rhs = el.getAttribute("dec");
        }
        chip(ctx, "set " + lhs + operator + (rhs == null ? "\u2026" : rhs));
    }

    private void renderStoreChip(Element el, Ctx ctx) {
        String name = el.getAttribute("name");
        // Multi-line stored text collapses to one line.
        String value = el.getTextContent() == null ? "" : el.getTextContent().replaceAll("\\s+", " ").trim();
        // The stored text is cut to 40 characters (39 plus an ellipsis).
        chip(ctx, "store " + name + " = \"" + truncate(value, 40) + "\"");
    }

    private void renderVarSpan(Element el, Ctx ctx) {
        // Reads and fetches are shown as ${name} in the variable style, so they look like inline
        // interpolations.
        String name = firstNonEmptyAttribute(el, "name", "attribute", "quality", "talent", "?");
        ctx.out.append("<span class=\"var\">${").append(escape(name)).append("}</span>");
    }

    /** Inverted "code chip" for verbatim-echoed game logic. */
    private void chip(Ctx ctx, String text) {
        // The non-breaking spaces pad the chip's background on both sides; the text is escaped and
        // then highlighted.
        ctx.out.append("<code class=\"chip\">&nbsp;").append(highlightVars(escape(text))).append("&nbsp;</code>");
    }

    /** Code chip with the warning colors (broken reference etc.). */
    private void warnChip(Ctx ctx, String text) {
        ctx.out.append("<code class=\"warnchip\">&nbsp;").append(highlightVars(escape(text))).append("&nbsp;</code>");
    }

    /** Echoes any unknown element verbatim so the author can re-check what is still to be implemented. */
    private void fallbackChip(Element el, Ctx ctx) {
        // Rebuilds the opening tag from the node name and every attribute; values go in raw and
        // are escaped only once, by chip.
        StringBuilder text = new StringBuilder("<" + el.getNodeName());
        NamedNodeMap attributes = el.getAttributes();
        for (int n = 0; n < attributes.getLength(); n++) {
            Node attribute = attributes.item(n);
            text.append(' ').append(attribute.getNodeName()).append("=\"").append(attribute.getNodeValue()).append('"');
        }
        // An element with children is shown as an opening tag, one without as self-closing.
        text.append(el.hasChildNodes() ? ">" : "/>");
        chip(ctx, text.toString());
    }

    // ===========================================================================================
    // Helpers
    // ===========================================================================================

    /** Stable id of an element, scoped to its scene (nested via include prefix); used for coverage keys. */
    private String elementId(Element el, Ctx ctx) {
        // Uses the top frame, so the same element gets a different id when its scene is rendered
        // as an include.
        Frame frame = ctx.frames.peek();
        return frame.idPrefix() + frame.scene().getName() + "!" + domPath(el);
    }

    /** Path of element indices (counting element siblings only) from the document root to the element. */
    private static String domPath(Element el) {
        // The loop climbs from the element to the root element, so addFirst is needed to get
        // root-to-leaf order.
        Deque<String> parts = new ArrayDeque<>();
        Node node = el;
        // Stops at the document element, so the root element gets an empty path and its second
        // element child gets "1".
        while (node.getParentNode() != null && node.getParentNode().getNodeType() == Node.ELEMENT_NODE) {
            parts.addFirst(Integer.toString(elementIndexOf(node)));
            node = node.getParentNode();
        }
        return String.join(".", parts);
    }

    /**
     * Counts only preceding element siblings, so text and comment nodes between elements do not
     * change the index.
     */
    private static int elementIndexOf(Node node) {
        int index = 0;
        for (Node sibling = node.getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling()) {
            if (sibling.getNodeType() == Node.ELEMENT_NODE) {
                index++;
            }
        }
        return index;
    }

    /** Returns the value of the first non-empty attribute among the given names (the last entry is the fallback), else the fallback. */
    private static String firstNonEmptyAttribute(Element el, String... attributesThenFallback) {
        // The last argument is never read as an attribute name; for ("talent", "quality", "?") the
        // result is talent's value, else quality's, else "?".
        for (int n = 0; n < attributesThenFallback.length - 1; n++) {
            String value = el.getAttribute(attributesThenFallback[n]);
            if (!value.isEmpty()) {
                return value;
            }
        }
        // The fallback may be null or "" when the caller needs to detect that nothing was found.
        return attributesThenFallback[attributesThenFallback.length - 1];
    }

    private static String truncate(String text, int maxLength) {
        // The result is at most maxLength characters long, for example a 70-character text with
        // limit 60 becomes 59 characters plus an ellipsis.
        return text.length() <= maxLength ? text : text.substring(0, maxLength - 1) + "\u2026";
    }

    /** HTML-escapes text for literal (non-interpolated) output. */
    static String escape(String text) {
        // Replaces the five characters that are special in HTML text and attributes; everything
        // else, including '$', '{' and '}', is kept so highlightVars still finds ${...}
        // afterwards.
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int n = 0; n < text.length(); n++) {
            char c = text.charAt(n);
            switch (c) {
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '&' -> sb.append("&amp;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Matches "${" followed by one or more non-'}' characters and "}"; ${} with nothing inside
     * does not match.
     */
    private static final Pattern VAR_INTERPOLATION = Pattern.compile("\\$\\{[^}]+\\}");

    /** Wraps already-escaped text: {@code ${...}} interpolations get the variable style. */
    static String highlightVars(String escapedText) {
        // Expects escaped input; a quote inside ${...} is already &quot; at this point and stays
        // inside the span.
        Matcher matcher = VAR_INTERPOLATION.matcher(escapedText);
        if (!matcher.find()) {
            return escapedText;
        }
        StringBuilder sb = new StringBuilder(escapedText.length() + 64);
        do {
            // quoteReplacement is needed because the matched text contains '$', which
            // appendReplacement would otherwise treat as a group reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement("<span class=\"var\">" + matcher.group() + "</span>"));
        } while (matcher.find());
        // Appends the text after the last match, which the replacement loop does not copy.
        matcher.appendTail(sb);
        return sb.toString();
    }
}
