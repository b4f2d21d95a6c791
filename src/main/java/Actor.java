import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Base for every game object; subclasses supply per-cycle behaviour and damage handling.
 * Directions use the numpad layout with y growing downward: 8 down, 2 up, 4 left, 6 right, 7 and 9
 * down-left and down-right, 1 and 3 up-left and up-right.
 */
public abstract class Actor extends Sprite {

    public short   animPhase = 0;   // generic counter for animations
    public boolean active = true;
    public boolean attackable = false;
    public int     animTimer = 150;// timer for switching animation  frames (msec)
    public int     frameWidth;

    public boolean targetable = true;
    public boolean solid  = true;
    public int     health = 0;    // for destructible objects
    public short   direction = 8; // compass direction, numpad style (2 = up, 8 = down)
    public boolean moving = true; // true while the object is moving
        

    public Actor(Image img, int width, int height) {
        super(img, width, height);
        // Taken once from the frame width passed to the constructor and used for the centre points
        // below.
        frameWidth = getWidth();
    }

    // the update method is called every game cycle. 
    // 'elapsed' indicates the number of milliseconds elapsed since the 
    // last cycle.
    public abstract void update(int elapsed);

    public abstract void takeDamage(int dmg);
    

    // returns a compass-direction expressed in numpad terms
    public final short directionToSprite(Actor target) {
        // Returns only the four straight directions. A tie between the axes goes vertical, and
        // zero deltas become 1 first, so a target at the same position yields 8.
        short direction;
        // compute difference in location
        int delta_x = target.getX() - this.getX();
        int delta_y = target.getY() - this.getY();

        // eliminate zero values
        if (delta_x == 0) delta_x++;
        if (delta_y == 0) delta_y++;

        // determine which side of the compass the target is on
        if (Math.abs(delta_x) > Math.abs(delta_y)) {
            // horizontal
            if (delta_x > 0) { // right
                direction = 6;
            } else { // left
                direction = 4;
            }
        } else {
            // vertical
            if (delta_y > 0) { // down
                direction = 8;
            } else { // up
                direction = 2;
            }
        }

        return direction;
    }

    /**
     * Measures from this sprite's centre to the given point as passed. For example, a 16x32 sprite
     * at (100,40) measures from (108,56).
     */
    public final short directionToPoint(int x2, int y2) {
        return directionBetween(this.getX() + (frameWidth / 2),
                                this.getY() + (this.getHeight() / 2),
                                x2, y2);
    }

    /**
     * Returns one of eight directions. The zero bump keeps the divisor at 2 or more. Integer
     * division makes the result diagonal whenever the longer axis is less than twice the shorter.
     * For example, dx=3, dy=5 gives 10/6=1, which is diagonal 9; dx=2, dy=5 gives 10/4=2, which is
     * straight 8. Identical points give 9.
     */
    public static short directionBetween(int x1, int y1, int x2, int y2) {
        short direction;
        // compute difference in location
        int delta_x = x2 - x1;
        int delta_y = y2 - y1;

        // eliminate zero values ( cannot divide by zero )
        if (delta_x == 0) delta_x++;
        if (delta_y == 0) delta_y++;

        // diagonal when neither axis is at least twice the other
        if (Math.max(Math.abs(delta_x * 2), Math.abs(delta_y * 2))
                / Math.min(Math.abs(delta_x * 2), Math.abs(delta_y * 2)) <= 1) {
            if (delta_x > 0) {
                if (delta_y > 0) direction = 9;
                else direction = 3;
            } else {
                if (delta_y > 0) direction = 7;
                else direction = 1;
            }
        } else {
            // determine which side of the compass the target is on
            if (Math.abs(delta_x) > Math.abs(delta_y)) {
                // horizontal
                if (delta_x > 0) { // right
                    direction = 6;
                } else { // left
                    direction = 4;
                }
            } else {
                // vertical
                if (delta_y > 0) { // down
                    direction = 8;
                } else { // up
                    direction = 2;
                }
            }
        }
        return direction;
    }

    /**
     * Steps one 16 px tile at a time from this actor's tile toward the player, re-aiming from each
     * tile centre, and returns true once the player's tile is reached. Returns false on a solid
     * tile, on leaving the checked bounds, or after maxCasts steps.
     */
    public final boolean hasLineOfSight() {
        boolean los = true;

        int actor_x = getX() + frameWidth / 2;
        int actor_y = getY() + getHeight() / 2;


        int player_x = LevelLoader.player.getX() + 16;
        int player_y = LevelLoader.player.getY() + 16;

        int target_tile_x = player_x / 16;
        int target_tile_y = player_y / 16;

        int search_x = actor_x / 16;
        int search_y = actor_y / 16;

        int bottomLimit = LevelLoader.mapHeight / 16;
        int casts = 0;
        // The step budget scales with screen size: 240 + 320 gives 35 steps.
        int maxCasts = (LevelLoader.screen.getHeight() + LevelLoader.screen.getWidth()) / 16;
        
        while (los) {
            // Cast to next tile
            short direction =
                    directionBetween(
                                    ((search_x * 16) + 8), ((search_y * 16) + 8),
                                    player_x, player_y);     
            // directionBetween always returns one of these eight values, so every pass moves at
            // least one tile.
            switch (direction) {
            case 2: search_y += -1; break;
            case 8: search_y += 1;  break;
            case 4: search_x += -1; break;
            case 6: search_x += 1;  break;
            case 7: search_x += -1; search_y += 1; break;
            case 9: search_x += 1;  search_y += 1; break;
            case 1: search_x += -1; search_y += -1; break;
            case 3: search_x += 1;  search_y += -1; break;
            }

            casts++;

            // Checked before the solid test, so the player's own tile counts as reached even if it
            // is solid.
            if (search_x == target_tile_x && search_y == target_tile_y) {
                // reached target. line of sight is clear
                return true;
            }

            // only the vertical bound is checked against the map limit
            if (search_x < 0 || search_y < 0
                    || search_y > bottomLimit || search_y > bottomLimit
                    || casts > maxCasts) {
                los = false;
            } else if (LevelLoader.solid[search_x][search_y] == true) {
                los = false;
            }
        }

        return false;
    }

    /**
     * Downward moves (8, 7, 9) are scaled down more than the others, and every scaled step is at
     * least 1 px. With amount 3, straight down moves 2, the down diagonals move 1 on each axis,
     * the up diagonals move 2 each, and left, right and up move 3 unchanged.
     */
    public final boolean moveInDirection(int direction, int amount) {
        int diag_move;

        if (direction == 8 || direction == 7 || direction == 9) {
            diag_move = Math.max(
                    (amount * 1000) / 1612, 
                    1);
            amount = Math.max(
                    (amount * 1000) / 1300, 
                    1);
        } else {
            diag_move = Math.max(
                    (amount * 1000) / 1412, 
                    1);
        }      

        switch (direction) {
        case 2: return LevelLoader.tryMove(this, 0, -amount);
        case 3: return LevelLoader.tryMove(this, diag_move, -diag_move);
        case 1: return LevelLoader.tryMove(this, -diag_move, -diag_move);
        case 4: return LevelLoader.tryMove(this, -amount, 0);
        case 6: return LevelLoader.tryMove(this, amount, 0);
        case 8: return LevelLoader.tryMove(this, 0, amount);
        case 7: return LevelLoader.tryMove(this, -diag_move, diag_move);
        case 9: return LevelLoader.tryMove(this, diag_move, diag_move);
        }


        // Any value outside the eight directions moves nothing and reports false.
        return false;
    }
}
