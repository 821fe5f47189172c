package ice.pilots.html4;

// SKELETON (owner: LAYOUT): the fonts of all pilots
class FontCache {

    static void clear() { }
    static void setMinFontSize(int size) { }
    static void setBaseFontSize(int size) { }
}
