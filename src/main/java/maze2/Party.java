/*
 * Moves a group of characters through a cell-based maze as one party: slot 0 leads, the others
 * follow in array order, and the party's own pixel position, cell and speed track the leader. Key
 * presses go through setDir into a priority keeper. The caller runs move to advance pixels and
 * setNextCell to decide, on a cell boundary or centre, whether to fire an event, stop, or start
 * toward a neighbouring cell. When a step starts, the leader gets the party speed, each follower
 * is aimed at the member ahead of it, and map cells are marked with PARTY_NO and the followers'
 * numbers. save and load keep only the cell and direction.
 */
package maze2;

import maze2.event.GameEvent;

/**
 * This class manages party information.  There is an array which has GameCharacter.
 * The array is sorted by movement order.  So, spacing must be 32 pixels in array.
 * The point of the party is an object at array[0].
*/
public final class Party implements GameVariables {
    /**
     * Walking speed in msMode for speed number 0; speed number 1 uses 1.5 times this, truncated to
     * 315.
     */
    private static final int BASE_SPEED = 210;

    /**
     * Number of filled slots; members occupy indexes 0 to partyNum_ - 1, since adding fills the
     * next slot and removing shifts later members forward.
     */
    private int partyNum_;
    private GameCharacter[] party_;
    /**
     * Pixel position of the party point; setCellXY puts it on a cell centre and move advances it
     * by the current speed.
     */
    private int x_;
    private int y_;
    private int dir_;
    /**
     * At most one is non-zero, because setNextCell clears both before the switch sets a single
     * axis. In msMode they are scaled by rate; otherwise they are pixels per call.
     */
    private int spdX_, spdY_;
    /**
     * Distance covered in msMode since the last cell boundary; 0 means the party stands on a
     * boundary, which is the only case in which setNextCell goes on.
     */
    private int moved_;
    private int cellX_;
    private int cellY_;
    /**
     * Cell left on the last step; its PARTY_NO mark is removed partway through the step.
     */
    private int oldCellX_;
    private int oldCellY_;
    private int walkSpeed_ = BASE_SPEED;
    private boolean up_;
    private boolean down_;
    private boolean left_;
    private boolean right_;
    /**
     * Most recently pushed direction, or -1 when no pushed key has priority.
     */
    private int pri_;
    /**
     * False after an event fires on the current cell, so standing still does not fire it again;
     * move sets it back to true once the party moves.
     */
    private boolean isEventDone_;

    public Party() {
        party_ = new GameCharacter[PARTY_MAX];
    }

    /**
     * Deletes every current member, empties the party and clears the priority key; isEventDone_ is
     * left true so an event on the first cell can fire.
     */
    public void initialize() {
        pri_ = -1;
        isEventDone_ = true;
        cellY_ = cellX_ = 0;
        for (int i = 0; i < partyNum_; i++)
            if (party_[i] != null)
                party_[i].delete(true);
        partyNum_ = 0;
    }

    /**
     * Moves party.
     *
     * @param rate  factor applied to the speed.
     * @param msMode  true if the value of spdX_ and spdY_ is weighted by the rate.
     */
    public void move(GameMap map, double rate, boolean msMode) {
        int step;
        if (msMode) {
            if (spdX_ != 0) {
                int sgnSpdX = (spdX_ > 0) ? 1 : -1;
                step = (int)(spdX_ * rate);
                if (step == 0)
                    step = sgnSpdX;
                else if (Math.abs(step) > CELL_W)
                    step = sgnSpdX * CELL_W;
                moved_ += Math.abs(step);
                if (moved_ > CELL_W) {
                    step = sgnSpdX * (Math.abs(step) - (moved_ - CELL_W));
                    moved_ = 0;
                }
                x_ += step;
                // Covers a step that lands exactly on the boundary, such as four steps of 8 in a
                // 32-pixel cell.
                if (moved_ >= CELL_W)
                    moved_ = 0;
            } else if (spdY_ != 0) {
                int sgnSpdY = (spdY_ > 0) ? 1 : -1;
                step = (int)(spdY_ * rate);
                if (step == 0)
                    step = sgnSpdY;
                else if (Math.abs(step) > CELL_H)
                    step = sgnSpdY * CELL_H;
                moved_ += Math.abs(step);
                if (moved_ > CELL_H) {
                    step = sgnSpdY * (Math.abs(step) - (moved_ - CELL_H));
                    moved_ = 0;
                }
                y_ += step;
                if (moved_ >= CELL_H)
                    moved_ = 0;
            }
        } else {
            // Without msMode speeds are whole pixels per call, 4 or 8; with 32-pixel cells these
            // divide the cell, so the pixel test in setNextCell hits each centre.
            x_ += spdX_;
            y_ += spdY_;
        }

        for (int i = 0; i < partyNum_; i++)
            party_[i].move(map, rate, msMode);

        // Any movement re-arms events, so the next event cell reached can fire.
        if (spdX_ != 0 || spdY_ != 0)
            isEventDone_ = true;
    }

    /**
     * Calculates what cell the party go next.
     *
     * @param showParty  true if the party members should be marked on the map.
     * @param msMode  true if the step is measured by the moved distance.
     */
    public void setNextCell(GameMaster gameMst, Characters ch, GameEvent gEvent,
                                                    GameMap map, boolean showParty, boolean msMode) {
        if (msMode) {
            // After more than half a cell the party's mark is taken off the cell it left;
            // PARTY_NO is the same object value placed by setObject below.
            if (moved_ > CELL_W / 2 && map.getObject(oldCellX_, oldCellY_) == PARTY_NO) {
                map.removeCharacterObject(PARTY_NO, oldCellX_, oldCellY_);
            }
            // Everything below runs only on a cell boundary, where moved_ has been reset to 0.
            if (moved_ != 0)
                return;
        } else {
            // Without msMode the position is checked by pixels; cell centres lie at 16 within each
            // 32-pixel cell, as in setCellXY.
            int rmdrX = x_ % CELL_W;
            int rmdrY = y_ % CELL_H;
            if (rmdrX == 0 || rmdrY == 0) {
                // On a cell edge the party has left its old cell, so the mark there is removed.
                map.removeCharacterObject(PARTY_NO, oldCellX_, oldCellY_);
            }
            // Go on only when both axes sit on a cell centre; elsewhere the current speed is kept.
            if (rmdrX != CELL_W / 2 || rmdrY != CELL_H / 2)
                return;
        }

        // An event cell stops the whole party and hands control to the event; isEventDone_ then
        // stays false, so later calls on this cell skip the branch until the party moves.
        if (gEvent.isEventCell(cellX_, cellY_) && isEventDone_) {
            // set event
            isEventDone_ = false;
            spdY_ = spdX_ = 0;
            for (int i = 0; i < partyNum_; i++)
                party_[i].setSpeed(0, 0);
            gEvent.setEvent(cellX_, cellY_);
            return;
        } else {
            // Otherwise the party stops on every cell and a direction is chosen again, so
            // releasing all keys stops it on the next cell.
            if (spdX_ != 0 || spdY_ != 0) {
                spdY_ = spdX_ = 0;
                for (int i = 0; i < partyNum_; i++)
                    party_[i].setSpeed(0, 0);
            }
        }

        int nextDir = _getNextDir();

        if (nextDir == -1) {
            return;
        }

        int nextX = cellX_;
        int nextY = cellY_;
        switch (nextDir) {
        case DIR_UP:
            spdY_ = -walkSpeed_;
            nextY--;
            break;
        case DIR_DOWN:
            spdY_ = walkSpeed_;
            nextY++;
            break;
        case DIR_LEFT:
            spdX_ = -walkSpeed_;
            nextX--;
            break;
        case DIR_RIGHT:
            spdX_ = walkSpeed_;
            nextX++;
            break;
        default:
            return;
        }

        // The leader turns toward the key even if the next cell turns out to be blocked.
        dir_ = nextDir;
        party_[0].setDir(dir_);

        // A cell can be entered if it is passable, holds a party mark or an item, or is a door.
        if (map.isThroughable(nextX, nextY) || map.isObjectParty(nextX, nextY)
                    || map.isObjectItem(nextX, nextY) || map.isDoor(nextX, nextY)) {
            // The item is taken before the door check, using the object value stored on that cell.
            if (map.isObjectItem(nextX, nextY)) {
                gameMst.getItem(map.getObject(nextX, nextY));
                ch.setRemoval(nextX, nextY);
            }
            // A door that openDoor refuses stops the party without changing its cell.
            if (map.isDoor(nextX, nextY) && !gameMst.openDoor(nextX, nextY)) {
                spdY_ = spdX_ = 0;
                return;
            }
            // The old cell is kept so setNextCell can clear its mark once the party is past half
            // the step.
            oldCellX_ = cellX_;
            oldCellY_ = cellY_;
            cellX_ = nextX;
            cellY_ = nextY;
            party_[0].setSpeed(spdX_, spdY_);
            // Followers are aimed after the leader's cell changes but before anyone moves, so each
            // heads for the current pixel position of the member ahead.
            if (partyNum_ > 1) {
                // set the next cell for party members except the top of party.
                _setPartyMemberNextCell();
                if (showParty)
                    markPartyLocation(map);
            }
            // The new cell is marked with PARTY_NO at once, before the party reaches it.
            map.setObject(PARTY_NO, cellX_, cellY_);
        } else {
            // Blocked: the speed set by the switch is cleared and never passed to the leader.
            spdY_ = spdX_ = 0;
        }
    }

    /**
     * Keeps the direction of the party in the priority keeper.
     *
     * @param in  direction.
     * @param isPush  true if the direction is pushed, false if released.
     */
    public void setDir(int in, boolean isPush) {
        // A push always takes priority; releasing any key other than the priority one leaves pri_
        // unchanged. Hold LEFT, push UP, release UP: pri_ goes UP then -1, and as left_ is still
        // true, _getNextDir returns LEFT.
        if (isPush)
            pri_ = in;
        else {
            if (pri_ == in)
                pri_ = -1;
        }
        switch (in) {
        case DIR_UP: up_ = isPush;
            break;
        case DIR_DOWN:down_ = isPush;
            break;
        case DIR_LEFT: left_ = isPush;
            break;
        case DIR_RIGHT: right_ = isPush;
            break;
        }
    }

    /**
     * Starts at 1 because setNextCell marks the leader's cell with PARTY_NO.
     */
    public void markPartyLocation(GameMap map) {
        for (int i = 1; i < partyNum_; i++) {
            map.setObject(party_[i].getNo(), party_[i].getCellX(), party_[i].getCellY());
        }
    }

    /**
     * Both the current and previous cell of each follower are cleared, since a follower may be
     * between two cells.
     */
    public void removePartyMark(GameMap map) {
        for (int i = 1; i < partyNum_; i++) {
            map.removeCharacterObject(party_[i].getNo(), party_[i].getCellX(), party_[i].getCellY());
            map.removeCharacterObject(party_[i].getNo(), party_[i].getOldCellX(), party_[i].getOldCellY());
        }
    }

    /**
     * Returns the direction where the party go next.
     * If left and right direction are pushed at the same time,
     * the party will go in left direction.
     * The priority is UP, DOWN, LEFT and RIGHT.
     */
    private int _getNextDir() {
        // The latest push beats the fixed order whenever several keys are held.
        if (pri_ != -1)
            return pri_;
        else {
            if (up_)
                return DIR_UP;
            else if (down_)
                return DIR_DOWN;
            else if (left_)
                return DIR_LEFT;
            else if (right_)
                return DIR_RIGHT;
            else
                return -1;
        }
    }

    public void resetInput() {
        // With no key held, setNextCell stops the party on its next cell.
        up_ = down_ = left_ = right_ = false;
        pri_ = -1;
    }

    public void setWalkSpeedNumber(int num, boolean msMode) {
        // msMode gives 210 or 315; otherwise 4 or 8 pixels per call. Any num other than 0 picks
        // the faster speed.
        if (msMode)
            walkSpeed_ = (int)(BASE_SPEED * ((num == 0) ? 1 : 1.5));
        else
            walkSpeed_ = (num == 0) ? 4 : 8;
    }

    public int getWalkSpeedNumber(boolean msMode) {
        // Inverse of setWalkSpeedNumber for the same mode; any value other than the slow one reads
        // as 1.
        if (msMode)
            return (walkSpeed_ == BASE_SPEED) ? 0 : 1;
        else
            return (walkSpeed_ == 4) ? 0 : 1;
    }

    public int getWalkSpeed() {
        return walkSpeed_;
    }

    public int getPartyNum() {
        return partyNum_;
    }

    public void setDir(int dir) {
        dir_ = dir;
    }

    public int getDir() {
        return dir_;
    }

    /**
     * Stacks every follower on the leader's pixel position with its facing; setXY relies on this.
     */
    public void setPartyXY() {
        int x = party_[0].getX();
        int y = party_[0].getY();
        int dir = party_[0].getDir();

        for (int i = 1; i < partyNum_; i++) {
            party_[i].setDir(dir);
            party_[i].setXY(x, y);
        }
    }

    /**
     * Moves each party member to the next direction.
     */
    private void _setPartyMemberNextCell() {
        int nextX = 0;
        int nextY = 0;
        int newDir = 0;

        // Each follower steps one cell toward the member just ahead, checking x before y. A
        // follower at x 48 behind a member at x 80 gets DIR_RIGHT, its cell x plus one and speed
        // walkSpeed_.
        for (int i = 1; i < partyNum_; i++) {
            int myX = party_[i].getX();
            int myY = party_[i].getY();
            nextX = party_[i].getCellX();
            nextY = party_[i].getCellY();

            int topX = party_[i-1].getX();
            int topY = party_[i-1].getY();

            int spdX = 0;
            int spdY = 0;

            if (myX < topX) {
                newDir = DIR_RIGHT;
                nextX++;
                spdX = walkSpeed_;
            } else if (myX > topX) {
                newDir = DIR_LEFT;
                nextX--;
                spdX = -walkSpeed_;
            } else if (myY < topY) {
                newDir = DIR_DOWN;
                nextY++;
                spdY = walkSpeed_;
            } else if (myY > topY) {
                newDir = DIR_UP;
                nextY--;
                spdY = -walkSpeed_;
            } else {
                continue;
            }
            party_[i].setDir(newDir);
            party_[i].setSpeed(spdX, spdY);
            party_[i].setNextCell(nextX, nextY);
        }
    }

    /**
     * When full, prints an error and returns PARTY_MAX without adding; otherwise returns the slot
     * used, 0 for the first member, which becomes the leader.
     */
    public int addPartyMember(GameCharacter target) {
        if (partyNum_ == PARTY_MAX) {
            System.err.println("Error: party is full.");
            return partyNum_;
        }
        target.setIsPartyMember(true);
        target.resetWaitCount();
        party_[partyNum_] = target;
        return partyNum_++;
    }

    public GameCharacter removePartyMember(GameCharacter target) {
        for (int i = 0; i < partyNum_; i++) {
            if (party_[i] == target) {
                partyNum_--;
                // Shifts later members forward until the first null slot, clearing each slot they
                // leave, so order is kept and removing slot 0 makes the next member the leader.
                for (int j = i; j < PARTY_MAX - 1; j++) {
                    if (party_[j+1] != null) {
                        party_[j] = party_[j+1];
                        party_[j+1] = null;
                    } else {
                        break;
                    }
                }
                target.setIsPartyMember(false);
                return target;
            }
        }
        // Null when target is not in the party.
        return null;
    }

    /**
     * Returns -1 if target1 is ahead of target2, 1 if behind, and 0 if they are the same member or
     * either is not in the party.
     */
    public int compareOrder(GameCharacter target1, GameCharacter target2) {
        int target1Idx = -1;
        int target2Idx = -1;
        for (int i = 0; i < partyNum_; i++) {
            if (party_[i] == target1)
                target1Idx = i;
            if (party_[i] == target2)
                target2Idx = i;
        }

        if (target1Idx == -1 || target2Idx == -1 || target1Idx == target2Idx)
            return 0;

        return (target1Idx > target2Idx) ? 1 : -1;
    }

    public int getX() {
        return x_;
    }

    public int getY() {
        return y_;
    }

    public int getCellX() {
        return cellX_;
    }

    public int getCellY() {
        return cellY_;
    }

    public void setXY(int x, int y) {
        x_ = x;
        y_ = y;
        // The old cell is set equal to the new one, dropping any record of where the party stood
        // before.
        cellX_ = oldCellX_ = x_ / CELL_W;
        cellY_ = oldCellY_ = y_ / CELL_H;
        party_[0].setXY(x, y);
        setPartyXY();
    }

    public void setCellXY(int cellX, int cellY) {
        // Places the party on the cell centre; cell (3, 2) with 32-pixel cells becomes pixel (112,
        // 80).
        setXY(cellX * CELL_W + CELL_W / 2, cellY * CELL_H + CELL_H / 2);
    }

    public int getDrawX() {
        // -1 when slot 0 is empty.
        return party_[0] != null ? party_[0].getDrawX() : -1;
    }

    public int getDrawY() {
        return party_[0] != null ? party_[0].getDrawY() : -1;
    }

    /**
     * Only the cell and facing are stored; members and the offset within the cell are not.
     */
    public void save(SaveData save) {
        save.setPartyCellXY(cellX_, cellY_);
        save.setPartyDir(dir_);
    }

    public void load(SaveData save) {
        // Restores to the centre of the saved cell, stacking followers on the leader, then sets
        // the facing of the party and the leader.
        setCellXY(save.getPartyCellX(), save.getPartyCellY());
        setDir(save.getPartyDir());
        if (party_[0] != null)
            party_[0].setDir(save.getPartyDir());
    }

    public void flushImages() {
    }
}
