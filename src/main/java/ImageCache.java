import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// A cache class to manage loading and
// retrieving of in-memory images quickly
// without needing to access the image API
// again and again.
public final class ImageCache {
    // Hashtable containing the image cache.
    public static Hashtable cache;

    // Constructor; starts a new, empty cache.
    public ImageCache() {
        super();
        // Both static methods read this table, so an instance must be built before either is used.
        // Building another instance discards everything cached.
        cache = new Hashtable(40);
    }

    // Clear the cache to free memory that is
    // no longer needed.
    public static void clear() {
        // Cleared images are reloaded from storage on their next request.
        cache.clear();
    }

    // Retrieve a referenced image, by loading it
    // from the storage if necessary.
    public static Image loadImage(final int type) {
        // Try to return the image if
        // it was already in the cache.
        if (cache.containsKey(new Integer(type))) {
            return (Image)cache.get(new Integer(type));
        }

        // Try to load the image from the storage,
        // and eventually add it to the cache.
        try {
            // If memory is running low, try to
            // free some garbage.
            if (Runtime.getRuntime().freeMemory() < 102400) {
                Runtime.getRuntime().gc();
            }

            // An empty path marks a type with no listed resource.
            String resPath = "";
            switch(type) {
                // Props.

                // Lockers.
                case 32: resPath = "/sprites/lockers.png"; break;
                case 33: resPath = "/sprites/boom.png"; break;
                case 34: resPath = "/sprites/pow.png"; break;
                // Smoke.
                case 35: resPath = "/sprites/smoke.png"; break;
                // Chair.
                case 36: resPath = "/sprites/stolar.png"; break;
                // Fan.
                case 0: resPath = "/sprites/fan.png"; break;
                // V-Door.
                case 5: resPath = "/sprites/vdoor2.png"; break;
                // Pipes1.
                case 19: resPath = "/sprites/pipe1.png"; break;
                // Pipes2.
                case 20: resPath = "/sprites/pipe2.png"; break;
                // Pipes3.
                case 21: resPath = "/sprites/pipe3.png"; break;
                // Pipes4.
                case 22: resPath = "/sprites/pipe4.png"; break;
                // Pipes5.
                case 23: resPath = "/sprites/pipe5.png"; break;
                // Pipes6.
                case 24: resPath = "/sprites/pipe6.png"; break;
                // Pipes7.
                case 25: resPath = "/sprites/pipe7.png"; break;
                // Pipes8.
                case 26: resPath = "/sprites/pipe8.png"; break;
                // Cistern.
                case 7: resPath = "/sprites/cistern2.png"; break;
                // Kuggs.
                case 1: resPath = "/sprites/kuggs.png"; break;
                // Barrel.
                case 28: resPath = "/sprites/tunna.png"; break;
                // Crate.
                case 2: resPath = "/sprites/box.png"; break;
                // Computer.
                case 53: resPath = "/sprites/comp6.png"; break;
                // Another Computer.
                case 54: resPath = "/sprites/comp7.png"; break;
                // Camera.
                case 55: resPath = "/sprites/kamera.png"; break;
                // Siren.
                case 30: resPath = "/sprites/larm-2.png"; break;
                // Crates.
                case 14: resPath = "/sprites/crate1.png"; break;
                case 15: resPath = "/sprites/crate2.png"; break;
                case 16: resPath = "/sprites/crate3.png"; break;
                // Forklifts.
                case 17: resPath = "/sprites/forklift1.png"; break;
                case 18: resPath = "/sprites/forklift2.png"; break;
                // Rico.
                case 41: resPath = "/sprites/rico.png"; break;

                // Characters.

                // Clone.
                case 43: resPath = "/characters/clone.png"; break;
                // Mech.
                case 44: resPath = "/characters/mech.png"; break;
                // Ninja.
                case 48: resPath = "/characters/ninja.png"; break;
                // Scientist.
                case 45: resPath = "/characters/scientist.png"; break;
                // Silvercake.
                case 49: resPath = "/characters/silvercake.png"; break;
                // Tjockis.
                case 47: resPath = "/characters/tjockis.png"; break;
                // Worker.
                case 51: resPath = "/characters/worker.png"; break;

                // Things to pick up.

                // Keycards.
                case 42: resPath = "/sprites/keycards.png"; break;
                // Medkit.
                case 39: resPath = "/sprites/medkit.png"; break;
                // Panels.
                case 40: resPath = "/sprites/panels.png"; break;

                // Special effects.

                // Splat.
                case 46: resPath = "/sprites/splat.png"; break;

                // Interface.

                // 'Terminal required' bubble.
                case 56: resPath = "/interface/need.png"; break;
                // 'Pickup title' bubble.
                case 57: resPath = "/interface/pickup.png"; break;
                // 'Aimer'.
                case 58: resPath = "/interface/aimer.png"; break;
                // 'Weapons'.
                case 59: resPath = "/interface/weapons.png"; break;
            }
            Image cached = null;
            // Only a listed type reaches Image.createImage.
            if (!resPath.equals("")) {
                // Load the image from the storage.
                cached = Image.createImage(resPath);
            }
            // An unknown type leaves the image null, which the
            // Hashtable rejects, so the blank image below is returned.
            cache.put(new Integer(type), cached);
            // A failed load is not stored, so later calls for the same type try again.
            return cached;
        } catch(Exception e) {
            // The image can't be loaded! Return
            // a blank image instead.
            return Image.createImage(1, 1);
        }
    }
}
