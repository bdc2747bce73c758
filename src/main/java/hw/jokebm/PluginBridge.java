package hw.jokebm;

/**
 * BMApi keeps a field of this type; nothing calls it.
 */
public class PluginBridge {
}
