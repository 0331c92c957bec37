/**
 * Guard, door or standing prop, chosen by type. Positions are 8.8 fixed point, and priority
 * holds the guard's state. Guards and doors have an odd kind, so scrollView lists them in
 * GameCanvas.actorSlots.
 */
class Actor2 extends AnimSprite {
    /**
     * Picks the branch in the constructor, update and setMode; a type other than 1 or 2 matches no
     * branch in any of them.
     */
    int type;
    /**
     * Only setMode writes it, setting -1 for a shot guard; the tests treat a negative value as
     * downed.
     */
    int health = 0;

    /**
     * Type 1 is a door (slot 0 its trigger id, slot 3 non-zero once open). Type 2 is a guard that
     * patrols from hp to data1 in pixels and waits data2 updates at each end. Types 0 and 3 only
     * animate.
     */
    Actor2(int type, int set, Actor parent, int tx, int ty, byte layer, int hp,
            int data1, int data2, boolean mirrored) {
        super(set, parent, tx, ty, layer, false);
        this.type = type;
        // Bit 0 of flags is the facing: when it is set, update walks the guard toward slot 0,
        // checks for a player to its left and places the shot 15 px to the left.
        if (mirrored) flags |= 0x1;
        switch (type) {
            case 1: {
                writeInt(0, hp);
                // A respawned door takes its open state back from the pairs saved at the
                // checkpoint.
                for (int i = 0; i < GameCanvas.doorPairs.length / 2; i++) {
                    // doorPairs is a flat list of (id, state) pairs, so pair i sits at 2i and
                    // 2i+1. The loop does not stop at a match, so a later pair with the same id
                    // overwrites an earlier one. A trailing odd element is never read.
                    if (GameCanvas.doorPairs[i * 2] == hp) {
                        writeInt(3, GameCanvas.doorPairs[i * 2 + 1]);
                    }
                }
                this.kind = 0x1000001;
                break;
            }
            case 2: {
                writeInt(0, hp);
                writeInt(1, data1);
                // Slot 2 is the wait counter, and the wake-up time once knocked out.
                writeInt(3, data2);
                this.kind = 0x3000003;
                break;
            }
        }
    }

    void update() {
        switch (type) {
            case 1: {
                // An open door only shows frame 1 and skips the push-back, so the player can walk
                // through it.
                if (readInt(3) != 0) {
                    setFrame(1);
                    break;
                }
                // A closed door puts the player back on the centre of the tile beside it, on
                // the side he came from.
                getBounds(AnimSprite.bounds);
                int[] dBounds = AnimSprite.bounds;
                GameCanvas.player.getBounds(AnimSprite.bounds2);
                if (GameCanvas.rectsOverlap(dBounds, AnimSprite.bounds2)) {
                    // The side is chosen from the x origins alone. The offsets are half (1408) and
                    // one and a half (4224) of 2816, the 8.8 column width the tests place the
                    // player by. The -1 takes the last unit inside the box rather than its right
                    // edge.
                    if (GameCanvas.player.x < x) {
                        GameCanvas.player.x = GameCanvas.alignToTile(dBounds[0]) - 1408;
                    } else {
                        GameCanvas.player.x = GameCanvas.alignToTile(dBounds[2] - 1) + 4224;
                    }
                }
                break;
            }
            case 2: {
                // Guard states: 17 walking, 18 waiting at an end, 22 firing and 20 knocked out.
                switch (priority) {
                    case 17:
                    case 18: {
                        // It sees a player who is not hidden or dying, on its screen, in front of
                        // it, and whose box spans its shot height (27 px up).
                        AnimSprite p = GameCanvas.player;
                        p.getBounds(AnimSprite.bounds);
                        int[] pBounds = AnimSprite.bounds;
                        // Integer division by 176 and 172 px (in 8.8) puts both positions into
                        // screen-sized cells, so sight never crosses a cell edge. For example, x
                        // at 175 px and 177 px fall into cells 0 and 1. The check also runs in
                        // state 18, so a waiting guard can fire too.
                        if (GameCanvas.playerVisible != 0 && p.priority != 16
                            && p.x / (176 << 8) == x / (176 << 8) && p.y / (172 << 8) == y / (172 << 8)
                            && ((flags & 0x1) != 0 ? p.x < x : p.x > x)
                            && pBounds[1] <= y - 6912 && pBounds[3] > y - 6912) {
                            setFrame(2);
                            priority = 22;
                            break;
                        }
                        // Reached only when nothing was seen. With slot 3 at 5, arrival loads 5
                        // into slot 2, and five updates count it down to 0. The sixth update flips
                        // bit 0 and walks again.
                        if (priority == 18) {
                            if (readInt(2) > 0) {
                                writeInt(2, readInt(2) - 1);
                                break;
                            }
                            flags ^= 0x1;
                            priority = 17;
                            break;
                        }
                        // Equal ends make it stand. Otherwise it walks 1.375 px per update toward
                        // the end it faces and waits there.
                        if (readInt(0) == readInt(1)) {
                            setFrame(0);
                            break;
                        }
                        setFrame(1);
                        // Walking left stops at slot 0 and walking right at slot 1. Both ends are
                        // in pixels and shifted into 8.8 here. An overshoot is clamped: with x at
                        // 147.5 px and the right end at 148, the step to 148.875 px is cut back to
                        // exactly 148 px.
                        if ((flags & 0x1) != 0) {
                            x -= 352;
                            if (x > (readInt(0) << 8)) break;
                            x = (readInt(0) << 8);
                        } else {
                            x += 352;
                            if (x < (readInt(1) << 8)) break;
                            x = (readInt(1) << 8);
                        }
                        // Arrival reloads the wait counter from slot 3 and switches to waiting;
                        // the facing flips only when the wait ends.
                        writeInt(2, readInt(3));
                        setFrame(0);
                        priority = 18;
                        break;
                    }
                    case 22: {
                        // The shot leaves 15 px ahead and 27 px up, at the sequence's event.
                        if (getEvent() != 255) {
                            new Beam(2, GameCanvas.cameraActor, this, x + ((flags & 0x1) != 0 ? -3840 : 3840), y - 6912, 0, 0, flags & 0x1, 1);
                        }
                        // After the firing animation the guard returns to state 17. If the player
                        // is still in sight, the next update fires again.
                        if (isLastFrame()) {
                            setFrame(0);
                            priority = 17;
                        }
                        break;
                    }
                    case 20: {
                        // Lies on frame 9 until the time in slot 2, then gets up on frame 5.
                        if (isFrame(9)) {
                            // Compares in whole seconds since the epoch, cast to int, which is the
                            // unit takeHit writes into slot 2.
                            if ((int) (System.currentTimeMillis() / 1000L) >= readInt(2)) {
                                setFrame(5);
                            }
                            break;
                        }
                        // Once the get-up animation from frame 5 ends, the guard walks on in the
                        // direction it already faced.
                        if (isLastFrame()) {
                            setFrame(0);
                            priority = 17;
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Only a guard reacts: it is shot, falls and stays down, counted in stats[1].
     */
    void setMode(int mode) {
        switch (type) {
            case 2: {
                health = -1;
                GameCanvas.stats[1]++;
                setFrame(3);
                // Priority 21 has no case in update, so a shot guard never walks, sees or fires
                // again.
                priority = 21;
                break;
            }
        }
    }

    /**
     * Knocks the guard out for 30 s, as the takedown does.
     */
    void takeHit(int damage) {
        // Frame 9 is the lying frame update waits on. The wake-up second is now plus 30, so the
        // guard rises 30 to 31 s later, depending on where in the second it was hit.
        setFrame(9);
        writeInt(2, (int) (System.currentTimeMillis() / 1000L) + 30);
        priority = 20;
    }
}
