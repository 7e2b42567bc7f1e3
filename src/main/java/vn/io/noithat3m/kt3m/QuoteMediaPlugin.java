package vn.io.noithat3m.kt3m;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registered by MainActivity under the name the page looks for; it offers no native methods.
 */
@CapacitorPlugin(name = "QuoteMedia")
public class QuoteMediaPlugin extends Plugin {
}
