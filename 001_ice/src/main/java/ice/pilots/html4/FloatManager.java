package ice.pilots.html4;

// SKELETON (owner: LAYOUT): places floats
class FloatManager {

    static void clearPool() { }
}
