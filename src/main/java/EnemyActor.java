/*
 * Runs one enemy or prop per instance, chosen by type: 0 is a touch trigger, 2 drops onto the
 * player, 5 is a lift, 6 is a switch, 7 is a sweeping line sensor, 8 is a one-shot animation, 9 is
 * a sliding sensor and 10 releases guards. The constructor stores each type's parameters in int or
 * short slots, and update reads them back on every update. update switches on type and then uses
 * priority as a state number (31, 32 or 35); any other priority does nothing for types that switch
 * on it. Several types share GameCanvas.alarmLevel: detections set it to 155 and add 1 to
 * stats[3], and the thresholds 38, 77 and 154 gate re-raising it and re-arming the guard releaser.
 * paint draws the type 7 line from the span that update stores.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Enemy or prop whose behaviour, storage slots and drawing are all chosen by type. Positions are
 * fixed point with 8 fractional bits, so x >> 8 is pixels and 0x0100 is one pixel. priority holds
 * each type's state.
 */
class EnemyActor extends AnimSprite {
    /**
     * Selects the slot layout in the constructor, the branch in update and the extra drawing in
     * paint.
     */
    int type;
    AnimSprite target = null;
    /**
     * Type 6 sets this after its first firing, so later visits in range no longer set
     * actionLocked.
     */
    boolean active = false;
    /**
     * Ring of the three most recent guards released by type 10. It stays null for other types.
     */
    Actor2[] guards = null;
    /**
     * Type 10 releases no further guard until this is null or its health is below 0.
     */
    Actor2 lastGuard = null;
    /**
     * Next ring slot, kept in 0..2 by the modulo after each release.
     */
    int guardIndex = 0;

    /**
     * tx and ty are in pixels. The meaning of hp, data1 and data2 depends on the type, and each is
     * stored in that type's own int or short slots for update to read.
     */
    EnemyActor(int type, int set, Actor parent, int tx, int ty, byte layer, int hp,
            int data1, int data2, boolean mirrored) {
        super(set, parent, tx, ty, layer, false);
        this.type = type;
        switch (type) {
            case 0: {
                // For type 0, hp is the start frame and data1 is the trigger id that update passes
                // to handleTrigger on contact.
                setFrame(hp);
                writeInt(0, data1);
                break;
            }
            case 2: {
                // Snaps x to its tile, then adds 0x0580, which is five and a half pixels.
                x = GameCanvas.alignToTile(x);
                x += 0x0580;
                setFrame(1);
                break;
            }
            case 5: {
                // Int slots 0 and 1 are the top and bottom stops in pixels, slot 2 is the
                // liftPairs key and slot 3 is the ride state.
                writeInt(0, hp);
                writeInt(1, data1);
                writeInt(2, data2);
                for (int i = 0; i < 6; i++) {
                    // liftPairs holds (key, y) pairs. When several pairs match data2, the last
                    // match sets the start y.
                    if (GameCanvas.liftPairs[i * 2] == data2) {
                        y = GameCanvas.liftPairs[i * 2 + 1] << 8;
                    }
                }
                // A lift that starts at its bottom stop begins in state 3, waiting to ride up.
                // Otherwise slot 3 is left as it is, and state 0 waits at the top.
                if ((y >> 8) == data1) {
                    writeInt(3, 3);
                }
                this.kind = 0x2000000;
                setFrame(1);
                break;
            }
            case 6: {
                // hp is the trigger id. Int slot 3 is the cooldown that update counts down.
                writeInt(0, hp);
                active = false;
                target = null;
                break;
            }
            case 7: {
                // Shorts 0 and 1 are the top and bottom sweep limits in pixels, and short 2 is the
                // pause at each end in updates.
                writeShort(0, (short) hp);
                writeShort(1, (short) data1);
                writeShort(2, (short) data2);
                writeShort(3, (short) -1); // left bound
                writeShort(4, (short) -1); // right bound
                // Flag 0x1 makes update scan and fire to the left.
                if (mirrored) flags |= 0x1;
                break;
            }
            case 8: {
                // Int slot 0 is the done flag that update sets on the last frame and acts on one
                // update later.
                writeInt(0, 0);
                if (hp != 0) flags |= 0x1;
                flags |= 0x20;
                setFrame(0);
                break;
            }
            case 9: {
                writeInt(0, hp);
                writeInt(1, data1);
                break;
            }
            case 10: {
                // These three values are passed to every guard released, as its hp, data1 and
                // data2.
                writeInt(0, hp);
                writeInt(1, data1);
                writeInt(2, data2);
                setFrame(1);
                guards = new Actor2[3];
                guardIndex = 0;
                lastGuard = null;
                break;
            }
        }
    }

    /**
     * Runs once per update. Types with no case here do nothing.
     */
    void update() {
        switch (type) {
            case 0: {
                // eBounds aliases the shared AnimSprite.bounds. The player's box goes into bounds2
                // so that both boxes survive for the overlap test.
                getBounds(AnimSprite.bounds);
                int[] eBounds = AnimSprite.bounds;
                GameCanvas.player.getBounds(AnimSprite.bounds2);
                if (GameCanvas.rectsOverlap(eBounds, AnimSprite.bounds2)) {
                    GameCanvas.handleTrigger(readInt(0));
                    // Removal right after handleTrigger makes each instance fire its trigger once.
                    GameCanvas.removeEntity(this);
                }
                break;
            }
            case 10: {
                switch (priority) {
                    case 31: {
                        if (isFrame(1)) {
                            // Waits on frame 1 until alarmLevel is 154 and the previous guard is gone
                            // (null or health below 0). Only then does the release animation restart.
                            if (GameCanvas.alarmLevel == 154 && (lastGuard == null || lastGuard.health < 0)) {
                                // The next guard reuses this ring slot, so the old guard is taken
                                // off the canvas and out of the 8 shared slots first.
                                if (guards[guardIndex] != null) {
                                    lastGuard = null;
                                    GameCanvas.removeEntity(guards[guardIndex]);
                                    for (int i = 0; i < 8; i++) {
                                        if (guards[guardIndex] != GameCanvas.actorSlots[i]) continue;
                                        GameCanvas.actorSlots[i] = null;
                                    }
                                    guards[guardIndex] = null;
                                }
                                // Restarting from frame 0 moves later updates past the frame 1
                                // wait and into the release code below.
                                setFrame(0);
                            }
                            break;
                        }
                        if (getEvent() != 255) {
                            // Released at this sprite's pixel position. The three stored ints
                            // become the guard's parameters.
                            lastGuard = new Actor2(2, 15, parent, x >> 8, y >> 8, (byte) 17, readInt(0), readInt(1), readInt(2), false);
                            // If all 8 shared slots are full, the guard is still released and
                            // tracked in the ring, but not registered there.
                            for (int i = 0; i < 8; i++) {
                                if (GameCanvas.actorSlots[i] == null) {
                                    GameCanvas.actorSlots[i] = lastGuard;
                                    break;
                                }
                            }
                            // Example: with guardIndex 2 the guard goes into slot 2, the index
                            // becomes 3 and the modulo wraps it to 0.
                            guards[guardIndex++] = lastGuard;
                            guardIndex %= 3;
                        }
                        // On the last frame the releaser parks on frame 1 in state 32, so it
                        // releases nothing more until re-armed.
                        if (isLastFrame()) {
                            setFrame(1);
                            priority = 32;
                        }
                        break;
                    }
                    case 32: {
                        // Re-arms once alarmLevel drops below 38 on difficulty 0, or below 77
                        // otherwise.
                        if (GameCanvas.alarmLevel < (GameCanvas.difficulty == 0 ? 38 : 77)) {
                            priority = 31;
                        }
                        break;
                    }
                }
                break;
            }
            case 9: {
                switch (priority) {
                    case 31: {
                        // The phase number doubles as the frame shown.
                        setFrame(readInt(3));
                        switch (readInt(3)) {
                            case 0: {
                                // Phase 0 moves left by 352 per update, 1.375 px, until it reaches
                                // the left limit in int slot 0, where x is clamped and phase 1
                                // begins.
                                x -= 352;
                                if (x > (readInt(0) << 8)) break;
                                x = (readInt(0) << 8);
                                writeInt(3, 1);
                                break;
                            }
                            case 1: {
                                // Phases 1 and 3 hold at a limit until the animation reaches its
                                // last frame.
                                if (!isLastFrame()) break;
                                writeInt(3, 2);
                                break;
                            }
                            case 2: {
                                // Phase 2 moves right at the same speed up to the right limit in
                                // int slot 1.
                                x += 352;
                                if (x < (readInt(1) << 8)) break;
                                x = (readInt(1) << 8);
                                writeInt(3, 3);
                                break;
                            }
                            case 3: {
                                if (!isLastFrame()) break;
                                writeInt(3, 0);
                                break;
                            }
                        }
                        getBounds(AnimSprite.bounds);
                        int[] eBounds = AnimSprite.bounds;
                        // The box's bottom edge moves up by 4 px, and its far edge is stretched to
                        // the limit the sensor is heading for or resting at, in phases 0 and 1 the
                        // left limit and in 2 and 3 the right one.
                        eBounds[3] -= 0x0400;
                        if (readInt(3) < 2) {
                            eBounds[0] = (readInt(0) << 8);
                        } else {
                            eBounds[2] = (readInt(1) << 8);
                        }
                        GameCanvas.player.getSavedBounds(AnimSprite.bounds2);
                        if (GameCanvas.rectsOverlap(eBounds, AnimSprite.bounds2)) {
                            if (GameCanvas.alarmLevel == 0) {
                                // The effect spawns 12 px above, and only on the first hit while
                                // alarmLevel is still 0.
                                new EnemyActor(8, 14, parent, x >> 8, (y >> 8) - 12, (byte) 30, 0, 0, 0, true).setFrame(0);
                            }
                            // This first detection sets alarmLevel whatever its value. The state
                            // 32 check below raises it only when it has dropped to 38 or less.
                            GameCanvas.alarmLevel = 155;
                            GameCanvas.stats[3]++;
                            priority = 32;
                        }
                        break;
                    }
                    case 32: {
                        setFrame(4);
                        getBounds(AnimSprite.bounds);
                        int[] eBounds = AnimSprite.bounds;
                        // In state 32 the box spans both limits and its top edge moves up by 11
                        // px. The sensor stays in 32 while the player overlaps it and returns to
                        // 31 once they leave.
                        eBounds[1] -= 0x0b00;
                        eBounds[0] = (readInt(0) << 8);
                        eBounds[2] = (readInt(1) << 8);
                        GameCanvas.player.getBounds(AnimSprite.bounds2);
                        if (GameCanvas.rectsOverlap(eBounds, AnimSprite.bounds2)) {
                            if (GameCanvas.alarmLevel <= 38) {
                                GameCanvas.alarmLevel = 155;
                                GameCanvas.stats[3]++;
                            }
                            break;
                        }
                        priority = 31;
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (priority) {
                    case 32: {
                        if (isLastFrame()) {
                            // speedY is set to 2 once the animation reaches its last frame.
                            speedY = 2;
                        }
                        GameCanvas.player.getBounds(AnimSprite.bounds);
                        int[] eBounds = AnimSprite.bounds;
                        // With player priority 0 the player's box widens by 2 px on each side
                        // before the test.
                        if (GameCanvas.player.priority == 0) {
                            eBounds[0] -= 0x0200;
                            eBounds[2] += 0x0200;
                        }
                        // Hits when this sprite's point lies inside the player's box. The left,
                        // right and bottom edges are exclusive and the top edge inclusive.
                        if (eBounds[0] < x && eBounds[2] > x && eBounds[1] <= y && eBounds[3] > y) {
                            // The pixel position is taken before removal so that the effect spawns
                            // where this sprite was.
                            int tx = x >> 8;
                            int ty = y >> 8;
                            if (GameCanvas.difficulty == 0) {
                                GameCanvas.reducePlayerHealth(2, true);
                            } else {
                                GameCanvas.reducePlayerHealth(1000, true);
                            }
                            // Spawns a type 8 one-shot with set 2 on cameraActor. It removes
                            // itself after its last frame.
                            new EnemyActor(8, 2, GameCanvas.cameraActor, tx, ty, (byte) 30, 0, 0, 0, true).setFrame(0);
                            GameCanvas.removeEntity(this);
                        }
                        break;
                    }
                    case 31: {
                        // Arms when the player is between 22 px left and 33 px right of this
                        // sprite and within 44 px vertically. It then switches to frame 0 and
                        // state 32.
                        if ((GameCanvas.player.x <= x + 0x2100) && (GameCanvas.player.x >= x - 0x1600) &&
                            (GameCanvas.player.y <= y + 0x2c00) && (GameCanvas.player.y >= y - 0x2c00)) {
                            setFrame(0);
                            priority = 32;
                        }
                        break;
                    }
                }
                break;
            }
            case 6: {
                // During the cooldown set at firing, 20 updates, slot 3 counts down and every flag
                // bit except 0x4 is cleared.
                if (readInt(3) != 0) {
                    writeInt(3, readInt(3) - 1);
                    flags &= 0x4;
                    break;
                }
                // A trigger id of -1 disables this type completely.
                if (readInt(0) == -1) {
                    break;
                }
                // In range means the player is 1 to 11 px to the right and within 11 px
                // vertically. Leaving the range releases actionLocked.
                if ((x + 256 > GameCanvas.player.x) || (x + 0x0b00 < GameCanvas.player.x) ||
                    (y - 0x0b00 > GameCanvas.player.y) || (y + 0x0b00 < GameCanvas.player.y)) {
                    GameCanvas.actionLocked = false;
                    break;
                }
                if (!active) {
                    GameCanvas.actionLocked = true;
                }
                // Fires on the fire key (0x1000000). keysHeld holds one key at a time, and no key
                // maps to 0x1000.
                if ((GameCanvas.keysHeld & 0x1001000) == 0) break;
                GameCanvas.actionLocked = false;
                // The lock is already cleared here, so with the fire key held and player priority
                // 3 or more the switch unlocks but does not fire.
                if (GameCanvas.player.priority != 0 && GameCanvas.player.priority != 1 && GameCanvas.player.priority != 2) break;
                GameCanvas.player.setFrame(23);
                GameCanvas.player.priority = 10;
                GameCanvas.playMusic(3);
                GameCanvas.handleTrigger(readInt(0));
                active = true;
                writeInt(3, 20);
                break;
            }
            case 8: {
                // Removal comes one update after the last frame, so the last frame stays on screen
                // for one update.
                if (readInt(0) != 0) {
                    GameCanvas.removeEntity(this);
                    break;
                }
                if (isLastFrame()) {
                    writeInt(0, 1);
                    break;
                }
                break;
            }
            case 7: {
                switch (priority) {
                    case 31: {
                        int lastTile = 0;
                        int startTile;
                        int endTile;
                        // scan tile by tile until a blocking tile ends the beam
                        if ((flags & 0x1) != 0) {
                            // mx is the position within a 176 px screen width. Despite their
                            // names, startTile and endTile are pixel columns on that screen,
                            // stepped in 11 px tiles.
                            int mx = (x % (176 * 256)) >> 8;
                            endTile = mx;
                            // Rounds mx up to a multiple of 11. Example: mx 50 gives 55, so a left
                            // scan starts at 44 and a right scan ends at 55.
                            startTile = (mx + 10) / 11 * 11 - 11;
                            int tileXPos = GameCanvas.alignToScreen(x) + (mx << 8) - 8 * 256;
                            // Scans left one 11 px tile at a time from 8 px left of the sensor
                            // until a hazard tile or column 0. The span runs from startTile to mx.
                            while (startTile > 0) {
                                int tileVal = GameCanvas.tileAt(tileXPos, y);
                                if (GameCanvas.isHazardTile(tileVal)) break;
                                startTile -= 11;
                                tileXPos -= 11 * 256;
                            }
                        } else {
                            int mx = (x % (176 * 256)) >> 8;
                            startTile = mx;
                            endTile = (mx + 10) / 11 * 11;
                            int tileXPos = GameCanvas.alignToScreen(x) + (mx << 8) + 8 * 256;
                            // Scans right until a hazard tile or column 176, and the span runs
                            // from mx. With the extra tile below, endTile can reach 187.
                            while (endTile < 16 * 11) {
                                lastTile = GameCanvas.tileAt(tileXPos, y);
                                if (GameCanvas.isHazardTile(lastTile)) break;
                                endTile += 11;
                                tileXPos += 11 * 256;
                            }
                            // The beam covers the blocking tile too, except on level 4 when that
                            // tile is not 680.
                            if (GameCanvas.activeLevel != 4 || lastTile == 680) {
                                endTile += 11;
                            }
                        }
                        GameCanvas.player.getBounds(AnimSprite.bounds);
                        int[] pBounds = AnimSprite.bounds;
                        if (pBounds[1] <= y && pBounds[3] > y) {
                            pBounds[0] += parent.x;
                            pBounds[2] += parent.x;
                            // Only a player fully inside the span, and straddling the sensor's y,
                            // cuts it. Example: a box from 100 to 110 px cuts it at 105.
                            if ((pBounds[0] >> 8) >= startTile && (pBounds[2] >> 8) < endTile) {
                                if ((flags & 0x1) != 0) {
                                    startTile = (pBounds[0] + pBounds[2]) / 2 >> 8;
                                } else {
                                    endTile = (pBounds[0] + pBounds[2]) / 2 >> 8;
                                }
                            }
                        }
                        // Stored as shorts for the sight test below and for paint.
                        writeShort(3, (short) startTile);
                        writeShort(4, (short) endTile);
                        boolean alerted = GameCanvas.playerVisible != 0;
                        GameCanvas.player.getBounds(AnimSprite.bounds);
                        int[] playerBounds = AnimSprite.bounds;
                        if (alerted) {
                            alerted = false;
                            // Detects only while playerVisible is non-zero and the player's box
                            // straddles y and overlaps the possibly cut span.
                            if (y >= playerBounds[1] && y < playerBounds[3] && readShort(3) < playerBounds[2] + parent.x >> 8 && readShort(4) > playerBounds[0] + parent.x >> 8) {
                                alerted = true;
                            }
                        }
                        if (alerted) {
                            // Detection grows by 1 per update, or by 2 once alarmLevel is non-zero.
                            // Losing sight resets it to 0.
                            writeByte(14, (byte) (readByte(14) + 1));
                            if (GameCanvas.alarmLevel != 0) {
                                writeByte(14, (byte) (readByte(14) + 1));
                            }
                        } else {
                            writeByte(14, (byte) 0);
                        }
                        // Triggers at 4 on difficulty 0 and at 2 otherwise. alarmLevel is raised only
                        // if it is 38 or less.
                        if (readByte(14) >= (GameCanvas.difficulty == 0 ? 4 : 2) && alerted) {
                            priority = 35;
                            if (GameCanvas.alarmLevel <= 38) {
                                GameCanvas.alarmLevel = 155;
                                GameCanvas.stats[3]++;
                            }
                        }
                        // The sweep freezes while the detection counter is 1 or more.
                        if (readByte(14) >= 1) break;
                        switch (readByte(15)) {
                            case 0: {
                                // Phase 0 moves down 0x02c0, 2.75 px per update, to the bottom
                                // limit. Phases 1 and 3 count updates in byte 12 up to short 2.
                                // Phase 2 moves up to the top limit.
                                y += 0x02c0;
                                if (y < (readShort(1) << 8)) break;
                                y = (readShort(1) << 8);
                                writeByte(15, (byte) 1);
                                break;
                            }
                            case 1: {
                                writeByte(12, (byte) (readByte(12) + 1));
                                if (readByte(12) < readShort(2)) break;
                                writeByte(12, (byte) 0);
                                writeByte(15, (byte) 2);
                                break;
                            }
                            case 2: {
                                y -= 0x02c0;
                                if (y >= (readShort(0) << 8)) break;
                                y = (readShort(0) << 8);
                                writeByte(15, (byte) 3);
                                break;
                            }
                            case 3: {
                                writeByte(12, (byte) (readByte(12) + 1));
                                if (readByte(12) < readShort(2)) break;
                                writeByte(12, (byte) 0);
                                writeByte(15, (byte) 0);
                                break;
                            }
                        }
                        break;
                    }
                    case 35: {
                        // Byte 13 counts updates from 0 to 4, so a Beam is created on counts 1 and
                        // 3, 3520 (13.75 px) ahead of the sensor in the facing direction, and then
                        // scanning resumes.
                        if ((readByte(13) & 0x1) != 0) {
                            if ((flags & 0x1) != 0) {
                                new Beam(2, GameCanvas.cameraActor, this, x - 3520, y, 0, 0, 1, 1);
                            } else {
                                new Beam(2, GameCanvas.cameraActor, this, x + 3520, y, 0, 0, 0, 1);
                            }
                        }
                        writeByte(13, (byte) (readByte(13) + 1));
                        if (readByte(13) >= 5) {
                            priority = 31;
                            writeByte(13, (byte) 0);
                        }
                        break;
                    }
                }
                break;
            }
            case 5: {
                boolean onLift = false;
                // The player counts as on the lift when 0 to 33 px right of its x and within 11 px
                // vertically. Vertical speed is then zeroed and playerFlags bit 0x8 is set.
                if ((x <= GameCanvas.player.x) && (x + 0x2100 >= GameCanvas.player.x) && (y - 0x0b00 <= GameCanvas.player.y) && (y + 0x0b00 >= GameCanvas.player.y)) {
                    onLift = true;
                    GameCanvas.playerFlags |= 0x8;
                    GameCanvas.player.speedY = 0;
                    if ((GameCanvas.playerFlags & 0x10) != 0) {
                        // Bit 0x10 marks an unfinished fall, and landing clears it. Example: a
                        // fall of 99 px gives 99 / 0x0b00 = 9, which costs 1 health.
                        GameCanvas.playerFlags &= ~0x10;
                        // yPos is the player's row below fallStartY, in 11 px rows. Rows above 11
                        // are fatal and rows 8 to 11 cost 1 health.
                        int yPos = (GameCanvas.player.y - GameCanvas.fallStartY) / 0x0b00;
                        if (yPos > 11) {
                            GameCanvas.player.setFrame(25);
                            GameCanvas.player.priority = 16;
                            GameCanvas.playMusic(3);
                            // This break and the one below leave the whole type 5 branch, so on
                            // that update the lift does not move and the player is not snapped to
                            // it.
                            break;
                        }
                        if (yPos > 7) {
                            if (GameCanvas.reducePlayerHealth(1, false)) {
                                GameCanvas.player.setFrame(14);
                                GameCanvas.player.priority = 10;
                            }
                            break;
                        }
                    }
                }
                switch (readInt(3)) {
                    case 0: {
                        // A ride starts only for player priority 0, standing 16.5 to 27.5 px right
                        // of the lift's x. Priority 15 holds the player during the ride.
                        if (onLift && GameCanvas.player.priority == 0 && ((x + 0x1080 <= GameCanvas.player.x) && (x + 0x1b80 >= GameCanvas.player.x))) {
                            GameCanvas.player.priority = 15;
                            writeInt(3, 1);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        flags |= 0x20;
                        // Moves down 5.5 px per update with flag 0x20 set. At the bottom stop it
                        // clamps and restores player priority 0, unless the player is in the fatal
                        // landing state 16.
                        y += 0x0580;
                        if (y < (readInt(1) << 8)) break;
                        if (onLift && GameCanvas.player.priority != 16) {
                            GameCanvas.player.priority = 0;
                        }
                        y = (readInt(1) << 8);
                        writeInt(3, 2);
                        break;
                    }
                    case 2: {
                        flags &= ~0x20;
                        // After arriving, the lift waits until the player steps off before it can
                        // ride back.
                        if (onLift) break;
                        writeInt(3, 3);
                        break;
                    }
                    case 3: {
                        if (onLift && GameCanvas.player.priority == 0 && ((x + 0x1080 <= GameCanvas.player.x) && (x + 0x1b80 >= GameCanvas.player.x))) {
                            GameCanvas.player.priority = 15;
                            writeInt(3, 4);
                            break;
                        }
                        break;
                    }
                    case 4: {
                        flags |= 0x20;
                        // Mirrors state 1 but moves up to the top stop in int slot 0.
                        y -= 0x0580;
                        if (y >= (readInt(0) << 8)) break;
                        if (onLift && GameCanvas.player.priority != 16) {
                            GameCanvas.player.priority = 0;
                        }
                        y = (readInt(0) << 8);
                        writeInt(3, 5);
                        break;
                    }
                    case 5: {
                        flags &= ~0x20;
                        if (onLift) break;
                        writeInt(3, 0);
                        break;
                    }
                }
                if (onLift) {
                    // Runs after the move, so the player rides the lift's new y.
                    GameCanvas.player.y = y;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Only type 7 draws extra, a one-pixel beam line. Nothing is drawn while it is firing.
     */
    void paint(Graphics g) {
        super.paint(g);
        switch (type) {
            case 7: {
                if (priority == 35) break;
                // Both bounds are -1 until the first type 7 update stores a span.
                int rightBound = readShort(4);
                int leftBound = readShort(3);
                int screenY = (y >> 8) % 172;
                g.setColor(65280);
                // The beam is green when idle and orange when it sees the player or alarmLevel is
                // non-zero. It turns red only above the trigger threshold.
                if (readByte(14) > 0 || GameCanvas.alarmLevel != 0) {
                    g.setColor(16744448);
                }
                if (readByte(14) > (GameCanvas.difficulty == 0 ? 4 : 2)) {
                    g.setColor(16711680);
                }
                // Limits drawing to one 176 px wide row at screenY.
                g.setClip(0, screenY, 176, 1);
                if ((flags & 0x1) != 0) {
                    // Facing left, the line runs from the span start to 10 px short of its end.
                    // Facing right, it runs from 9 px past the start to 1 px short of the end.
                    // Example: a span from 50 to 110 gives a line from 59 to 109, marked as 50
                    // wide.
                    g.drawLine(leftBound, screenY, rightBound - 10, screenY);
                    GameCanvas.markVisible(leftBound, screenY, rightBound - 10 - leftBound, 0);
                    break;
                }
                g.drawLine(leftBound + 9, screenY, rightBound - 1, screenY);
                GameCanvas.markVisible(leftBound + 9, screenY, rightBound - 1 - (leftBound + 9), 0);
                break;
            }
            default:
        }
    }
}
