/*
 * Checks two parts of the UI engine on one small HTML page. The inline style is parsed and
 * resolved, and the title's colour comes from the id rule. Then a JsRuntime is started on the
 * document, and the page's inline script must already have rewritten the title text by the time
 * start returns.
 */
package fr.renrenix.rp.client.ui.engine.script.runtime;

import fr.renrenix.rp.client.ui.engine.action.UiActionRegistry;
import fr.renrenix.rp.client.ui.engine.cache.StyleSheetCache;
import fr.renrenix.rp.client.ui.engine.cache.UiCacheManager;
import fr.renrenix.rp.client.ui.engine.cache.UiDocumentCache;
import fr.renrenix.rp.client.ui.engine.css.StyleResolver;
import fr.renrenix.rp.client.ui.engine.css.StyleSheet;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.parser.CssParser;
import fr.renrenix.rp.client.ui.engine.parser.HtmlParser;
import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;
import fr.renrenix.rp.client.ui.engine.script.security.ScriptLimits;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JsRuntimeTest {
    @Test
    void scriptRewritesStyledText() {
        UiResourcePath path = UiResourcePath.parse("ui/test/view.html");
        // The style block gives the title three candidate colours: the type rule p, the id rule
        // #title, and a #title rule inside a (max-width: 100px) block.
        UiDocument document = new HtmlParser().parse("""
                <style>p { color: #00ff00 } #title { color: #ff0000 } @media (max-width: 100px) { #title { color: blue } }</style>
                <p id="title">before</p>
                <script>document.getElementById("title").textContent = "after " + (1 + 2);</script>
                """, path.toString());
        UiElement title = document.elementById("title").orElseThrow();
        UiElement style = document.elements().stream().filter(e -> "style".equals(e.tagName())).findFirst().orElseThrow();
        // The path plus #inline is only the source name given to the parser.
        StyleSheet sheet = new CssParser().parse(style.textContent(), path + "#inline");
        // With 800 and 600 passed to resolve, the max-width block must not apply, and #title beats
        // p, so #ff0000 is expected.
        assertEquals("#ff0000", new StyleResolver().resolve(document, List.of(sheet), 800, 600).get(title).value("color"));

        // Both loaders throw IOException, so any attempt to fetch a document or stylesheet would
        // fail; the test relies on inline content alone.
        UiCacheManager caches = new UiCacheManager(new UiDocumentCache(p -> { throw new IOException(); }),
                new StyleSheetCache(p -> { throw new IOException(); }));
        // try-with-resources closes the runtime even when the assertion fails.
        try (JsRuntime runtime = JsRuntime.start(1, document, path, ScriptLimits.defaults(),
                new JsRuntime.HostConfig(caches, new UiActionRegistry(), payload -> null, () -> { }, null, null, () -> 0L, System::nanoTime))) {
            // The script sets "after " + (1 + 2), so a numeric sum joined to the string gives
            // "after 3".
            assertEquals("after 3", title.textContent());
        }
    }
}
