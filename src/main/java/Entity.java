/*
 * Manages pooled game objects held in two singly linked lists that share the next field: a free
 * pool of 256 entities preallocated by the static initializer, and an active list with head and
 * tail pointers. obtain takes an entity from the pool and resets it, and the push and insert
 * methods link it into the active list. Each frame, updateAll commits pending states, moves
 * entities, tests collisions, advances animation and then returns inactive entities to the pool.
 * renderAll draws the visible entities and refills the collidable array, so updateAll collides
 * against the entities registered by the most recent render. Engine and combat states decide which
 * handlers, CombatScreen or CannonBattle, receive state changes and collisions.
 */
import javax.microedition.lcdui.Graphics;

public final class Entity
{

    public Entity()
    {
    }

    /**
     * Restores every field except spare to its default and returns the same object for chaining.
     * nextState 255 means no pending state change, and imageIndex -1 means no image.
     */
    public static final Entity reset(Entity entity) {
        entity.nextState = 255;
        entity.type = 0;
        entity.posX = 0;
        entity.posY = 0;
        entity.velX = 0;
        entity.velY = 0;
        entity.maxVelX = 0;
        entity.maxVelY = 0;
        entity.moveSpeed = 0;
        entity.extraB = 0;
        entity.accelY = 0;
        entity.state = 0;
        entity.variant = 0;
        entity.frame = 0;
        entity.frameTimer = 0;
        entity.flags = 0;
        entity.contactFlags = 0;
        entity.imageIndex = -1;
        entity.counter = 0;
        entity.health = 0;
        entity.direction = 0;
        entity.active = false;
        entity.animDone = false;
        entity.parent = null;
        entity.next = null;
        return entity;
    }

    /**
     * Moves the whole active list onto the front of the free pool in constant time by linking the
     * old tail to the pool head. Entities are not reset here; obtain resets them when they are
     * reused. This requires activeTail to be set whenever activeHead is.
     */
    public static final void freeAll()
    {
        if(activeHead != null)
        {
            activeTail.next = freePool;
            freePool = activeHead;
            activeHead = null;
            activeTail = null;
        }
    }

    /**
     * Links the entity at the head of the list, so renderAll draws it first and later entities
     * paint over it. It becomes the tail too when the list was empty.
     */
    public static final Entity pushFront(Entity entity)
    {
        entity.next = activeHead;
        activeHead = entity;
        if(activeTail == null)
            activeTail = entity;
        return entity;
    }

    /**
     * Appends the entity at the tail. This relies on entity.next already being null, as reset
     * leaves it, so that the list still ends here.
     */
    public static final Entity pushBack(Entity entity)
    {
        if(activeTail == null)
            activeHead = entity;
        else
            activeTail.next = entity;
        activeTail = entity;
        return entity;
    }

    public static final Entity insertAfter(Entity entity, Entity previous)
    {
        // Places entity directly after previous, which must already be in the active list; the tail
        // moves if entity is now last.
        entity.next = previous.next;
        previous.next = entity;
        if(entity.next == null)
            activeTail = entity;
        return entity;
    }

    /**
     * Takes a fresh entity from the pool and appends it at the tail through pushBack, so it is
     * drawn after, and over, the entities already listed.
     */
    public static final Entity spawnFront(int type, int x, int y)
    {

            return pushBack(obtain(type, x, y));
    }

    /**
     * Takes a fresh entity from the pool and puts it at the head through pushFront, so it is drawn
     * beneath the entities already listed.
     */
    public static final Entity spawnBack(int type, int x, int y)
    {

            return pushFront(obtain(type, x, y));
    }

    public static final Entity obtain(int type, int x, int y)
    {

        // The pool holds 256 entities in all. Once every one is active, spawning fails with a
        // RuntimeException and no entity is returned.
        if(freePool == null) {
            GameUtil.log("ERROR: Failed to create entity. (Entity.size >= MAX_ENTITIES)");
            throw new RuntimeException("no entities in pool");
        }

        Entity entity = freePool;
        freePool = freePool.next;
        reset(entity);
        // Stored as a byte. An entity with a negative type skips the image and animation setup
        // below, and renderAll never draws it.
        entity.type = (byte) type;
        entity.active = true;
        entity.posX = x;
        entity.posY = y;
        if(type >= 0)
        {
            entity.imageIndex = GameAssets.entityImage[entity.type];
            // A type with no image gets flag 2, which renderAll treats as hidden.
            if(entity.imageIndex == -1)
                entity.flags |= 2;
            else
                GameAssets.loadImage(entity.imageIndex);
            setAnimation(entity, 0);
        }
        return entity;
    }

    /**
     * Walks the whole active list on each call, so the cost grows with the number of active
     * entities.
     */
    public static final int size()
    {
        int i = 0;
        for(Entity entity = activeHead; entity != null; entity = entity.next)
            i++;

        return i;
    }

    /**
     * Runs one simulation step over the active list, then compacts the list. Entities cleared of
     * active during the step, including those cleared by the handlers it calls, go back to the
     * pool before it returns.
     */
    public static final void updateAll()
    {
        Entity entitySelf = activeHead;
        do
        {
            if(entitySelf == null)
                break;
            // Flag 0x10 skips the update entirely. In engine state 6 only isDuelType types update,
            // and in states 3 and 11 only types 0 and 91 do.
            if((entitySelf.flags & 0x10) == 0 && (GameEngine.state != 6 || isDuelType(entitySelf.type)) && (GameEngine.state != 3 && GameEngine.state != 11 || entitySelf.type == 0 || entitySelf.type == 91))
            {
                // Update only entities near the camera: positions are fixed point with 8
                // fractional bits, and the point is tested against a square of side activeRange
                // centred on Camera.posX/posY. Flag 0x100 or combat phase 6 bypasses this range
                // check.
                if((entitySelf.flags & 0x100) != 0 || (GameEngine.state == 2 && CombatScreen.gameMode == 6) || GameUtil.rectsOverlap(entitySelf.parent == null ? entitySelf.posX : entitySelf.posX + entitySelf.parent.posX, entitySelf.parent == null ? entitySelf.posY : entitySelf.posY + entitySelf.parent.posY, 1, 1, Camera.posX - (activeRange >> 1), Camera.posY - (activeRange >> 1), activeRange, activeRange))
                {
                    // The new state is stored before the handler runs, so the handler already sees
                    // state == newState and may set nextState again for the next step. In engine
                    // states other than 2 and 4, the state changes with no handler called.
                    if(entitySelf.nextState != 255)
                    {
                        final int oldState = entitySelf.state;
                        final int newState = entitySelf.nextState;
                        entitySelf.state = entitySelf.nextState;
                        entitySelf.nextState = 255;
                        switch(GameEngine.state)
                        {
                        case 2: // '\002'
                            CombatScreen.setState(entitySelf, oldState, newState);
                            break;

                        case 4: // '\004'
                            CannonBattle.setEntityState(entitySelf, oldState, newState);
                            break;
                        }
                    }
                    // Flag 1 enables physics. Gravity is added to velY before both axes are
                    // clamped to plus or minus maxVel, so a zero maxVel stops motion on that axis.
                    if((entitySelf.flags & 1) != 0)
                    {
                        entitySelf.velY += entitySelf.accelY;
                        entitySelf.velX = GameUtil.clamp(entitySelf.velX, -entitySelf.maxVelX, entitySelf.maxVelX);
                        entitySelf.velY = GameUtil.clamp(entitySelf.velY, -entitySelf.maxVelY, entitySelf.maxVelY);
                        // Unless flag 0x200 is set, the tile sweep probes the bottom centre of the
                        // box in 8.8 fixed point. For example, with boxLeft -8 and boxWidth 16,
                        // (-8<<8)+(16<<7) gives 0, so x stays at posX. Position is advanced after
                        // the call, using whatever velX and velY then hold.
                        if((entitySelf.flags & 0x200) == 0)
                            TileMap.sweepEntity(entitySelf.posX + (GameAssets.boxLeft[entitySelf.type] << 8) + (GameAssets.boxWidth[entitySelf.type] << 7), entitySelf.posY + (GameAssets.boxTop[entitySelf.type] << 8) + (GameAssets.boxHeight[entitySelf.type] << 8), entitySelf.velX, entitySelf.velY, entitySelf);
                        entitySelf.posX += entitySelf.velX;
                        entitySelf.posY += entitySelf.velY;
                    }
                    // Flag 0x40 makes this entity test its box against the collidable set in whole
                    // pixels.
                    if((entitySelf.flags & 0x40) != 0)
                    {
                        int left = (entitySelf.parent == null ? entitySelf.posX : entitySelf.posX + entitySelf.parent.posX) >> 8;
                        int top = (entitySelf.parent == null ? entitySelf.posY : entitySelf.posY + entitySelf.parent.posY) >> 8;
                        int halfWidth = GameAssets.boxWidth[entitySelf.type] >> 1;
                        int halfHeight = GameAssets.boxHeight[entitySelf.type] >> 1;
                        int centreX = (left += GameAssets.boxLeft[entitySelf.type]) + halfWidth;
                        int centreY = (top += GameAssets.boxTop[entitySelf.type]) + halfHeight;
                        // collidable holds the entities registered by the last renderAll, not the
                        // current update.
                        for(int i = collidableCount - 1; i >= 0; i--)
                        {
                            final Entity other = collidable[i];
                            if(other != entitySelf)
                            {
                                int otherX = (other.parent == null ? other.posX : other.posX + other.parent.posX) >> 8;
                                int otherHalfWidth = GameAssets.boxWidth[other.type] >> 1;
                                int dx = centreX - (GameAssets.boxLeft[other.type] + otherX + otherHalfWidth);
                                // A negative gap means the boxes overlap on this axis. For
                                // example, half widths of 8 and 8 with centres 10 apart give 10-16
                                // = -6, an overlap, while centres exactly 16 apart give 0, which
                                // is only touching and no hit.
                                int gapX = (dx >= 0 ? dx : -dx) - halfWidth - otherHalfWidth;
                                if(gapX < 0)
                                {
                                    int otherY = (other.parent == null ? other.posY : other.posY + other.parent.posY) >> 8;
                                    int otherHalfHeight = GameAssets.boxHeight[other.type] >> 1;
                                    int dy = centreY - (GameAssets.boxTop[other.type] + otherY + otherHalfHeight);
                                    int gapY = (dy >= 0 ? dy : -dy) - halfHeight - otherHalfHeight;
                                    if(gapY < 0)
                                    {
                                        // Engine state 2 sends the pair to CombatScreen, and every
                                        // other state sends it to CannonBattle. When both entities
                                        // carry flag 0x40, one overlap can produce two calls, once
                                        // with each entity as the first argument.
                                        if(GameEngine.state == 2)
                                            CombatScreen.collideEntities(entitySelf, other);
                                        else
                                            CannonBattle.onCollision(entitySelf, other);
                                    }
                                }
                            }
                        }

                    }
                    // Flag 4 freezes the animation. Otherwise frameTimer counts down and the frame
                    // advances once it goes negative, with the new duration read from frameDuration.
                    if((entitySelf.flags & 4) == 0)
                    {
                        entitySelf.frameTimer--;
                        if(entitySelf.frameTimer < 0)
                        {
                            // A frame whose next frame is itself ends a non-looping animation.
                            // animDone is set each time its timer runs out, and flag 8 deactivates
                            // the entity so it is unlinked below in this same call.
                            if(entitySelf.frame == GameAssets.nextFrame[entitySelf.frame])
                            {
                                entitySelf.animDone = true;
                                if((entitySelf.flags & 8) != 0)
                                    entitySelf.active = false;
                            }
                            entitySelf.frame = GameAssets.nextFrame[entitySelf.frame];
                            // A frame with duration d stays on screen for d+1 updates, because the
                            // timer counts from d down to -1 before the frame advances.
                            entitySelf.frameTimer = GameAssets.frameDuration[entitySelf.frame];
                        }
                    }
                }
            }
            entitySelf = entitySelf.next;
        } while(true);
        // Pops inactive entities off the head onto the pool. The loop's update step makes each
        // popped entity the new pool head.
        for(; activeHead != null && !activeHead.active; freePool = entitySelf)
        {
            entitySelf = activeHead;
            activeHead = entitySelf.next;
            entitySelf.next = freePool;
        }

        entitySelf = activeHead;
        if(entitySelf != null)
        {
            // Unlinks each inactive follower without advancing, so runs of consecutive inactive
            // entities are all removed.
            while(entitySelf.next != null)
            {
                final Entity following = entitySelf.next;
                if(!following.active)
                {
                    entitySelf.next = following.next;
                    following.next = freePool;
                    freePool = following;
                    continue;
                }
                entitySelf = following;
            }

        }
        // The scan stops on the last remaining entity, which becomes the tail; the tail is null
        // when the list is empty.
        activeTail = entitySelf;
    }

    public static final void renderAll(Graphics g)
    {
        // The collidable set is rebuilt from scratch on each render.
        collidableCount = 0;
        for(Entity entitySelf = activeHead; entitySelf != null; entitySelf = entitySelf.next)
            if((GameEngine.state != 2 || entitySelf != CombatScreen.hero || CombatScreen.invulnTimer % 2 != 1) && entitySelf.type >= 0)
            {
                int x = entitySelf.posX;
                int y = entitySelf.posY;
                // A child's position is stored relative to its parent, so the parent's position is
                // added to get world coordinates.
                if(entitySelf.parent != null)
                {
                    x = entitySelf.posX + entitySelf.parent.posX;
                    y = entitySelf.posY + entitySelf.parent.posY;
                }
                int drawX = Camera.screenX(x) + GameAssets.boxLeft[entitySelf.type];
                int drawY = Camera.screenY(y) + GameAssets.boxTop[entitySelf.type];
                int width = GameAssets.boxWidth[entitySelf.type];
                int height = GameAssets.boxHeight[entitySelf.type];
                // For type 20, velY serves as a length: the visibility box grows by it to match
                // the column drawn below.
                if(entitySelf.type == 20)
                    height += Camera.screenY(y + entitySelf.velY) - Camera.screenY(y);
                // Types 73 and 98 are full-screen effects, so they are processed even when their
                // box is off screen.
                if(Camera.isRectVisible(drawX, drawY, width, height) || entitySelf.type == 73 || entitySelf.type == 98)
                {
                    if((entitySelf.flags & 0x20) == 0)
                    {
                        // Registration happens before the draw and regardless of flag 2, so
                        // invisible entities can still collide. The array holds 48 entries; any
                        // more are not registered this frame.
                        if(collidableCount < collidable.length)
                            collidable[collidableCount++] = entitySelf;
                        else
                            GameUtil.log("too many entities registered for collision");
                    }
                    if((entitySelf.flags & 2) != 0 && entitySelf.type != 73)
                        continue;
                    switch (entitySelf.type) {
                        case 127:
                            if(CombatScreen.gameMode == 5)
                            {
                                drawY = Camera.screenY(entitySelf.posY);
                                g.setColor(TileMapRenderer.horizonColor);
                                g.setClip(0, drawY, GameCanvas.screenWidth, GameCanvas.screenHeight - drawY);
                                g.fillRect(0, drawY, GameCanvas.screenWidth, GameCanvas.screenHeight - drawY);
                            }
                            break;

                        case 4: // '\004'
                        {
                            // endX works out to drawX and endY to drawY + 64, while the start
                            // point is set back by the entity's own position in pixels.
                            int startX = drawX - (entitySelf.posX >> 8);
                            int startY = drawY - (entitySelf.posY >> 8) + 64;
                            int endX = startX + (entitySelf.posX >> 8);
                            int endY = startY + (entitySelf.posY >> 8);
                            GameUtil.drawCrosshair(g, startX, startY, endX, endY);
                            int clipX = endX - 2;
                            g.setClip(clipX, endY, 5, 7);
                            g.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            // The sheet is shifted so that the 5×7 clip shows its region starting
                            // at (129, 24).
                            g.drawImage(GameAssets.images[18], clipX - 129, endY - 24, 0);
                            break;
                        }

                        case 96: // '`'
                        {
                            int dialX = Camera.screenX(x);
                            int dialY = Camera.screenY(y);
                            // Needs a parent: image 58 is centred on the parent's screen position,
                            // 4 px lower, while the dial sits at the entity's own position.
                            drawX = Camera.screenX(entitySelf.parent.posX);
                            drawY = Camera.screenY(entitySelf.parent.posY) + 4;
                            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            g.drawImage(GameAssets.images[58], drawX, drawY, Graphics.TOP | Graphics.HCENTER);
                            // Screens wider than 176 px get two more copies, placed 84 px to the
                            // left and right of the centre copy.
                            if(GameCanvas.screenWidth > 176)
                            {
                                g.drawImage(GameAssets.images[58], -88 + drawX + 4, drawY, Graphics.TOP | Graphics.RIGHT);
                                g.drawImage(GameAssets.images[58], 88 + drawX - 4, drawY, Graphics.TOP | Graphics.LEFT);
                            }
                            GameUtil.drawDial(g, dialX, dialY, entitySelf.variant);
                            break;
                        }

                        case 19: // '\023'
                            // Drawn only when direction is 0 and variant is between 2 and 8 or
                            // equal to 22.
                            if(entitySelf.direction != 0 || (entitySelf.variant < 2 || entitySelf.variant > 8) && entitySelf.variant != 22)
                                break;
                            drawSprite(g, Camera.screenX(x), Camera.screenY(y), entitySelf, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            break;

                        case 20: // '\024'
                        {
                            final int screenx = Camera.screenX(x);
                            final int screeny = Camera.screenY(y) + 2;
                            int columnX = screenx - 8;
                            int baseY = screeny + 10;
                            // Three 16×6 slices cut from sheet 18 are stacked upward from baseY.
                            g.setClip(columnX, baseY - 6 - 6, 16, 6);
                            g.drawImage(GameAssets.images[18], columnX - 142, baseY - 6 - 6 - 32, 0);
                            g.setClip(columnX, baseY - 6, 16, 6);
                            g.drawImage(GameAssets.images[18], columnX - 142, baseY - 6 - 32, 0);
                            g.setClip(columnX, baseY, 16, 6);
                            g.drawImage(GameAssets.images[18], columnX - 142, baseY - 32, 0);
                            // Extra slices run from offset 16 in 6 px steps up to velY in pixels,
                            // stopping at the screen bottom. For example, velY = 40<<8 adds slices
                            // at 16, 22, 28 and 34.
                            for(int offset = 16; offset < (entitySelf.velY >> 8) && screeny + offset <= GameCanvas.screenHeight; offset += 6)
                            {
                                g.setClip(columnX, screeny + offset, 16, 6);
                                g.drawImage(GameAssets.images[18], columnX - 142, (screeny + offset) - 32, 0);
                            }

                            break;
                        }

                        case 98: // 'b'
                            if(GameEngine.state == 5)
                                break;
                            if(entitySelf.state == 1 && GameUtil.randomInt(5) == 0)
                            {
                                // Here frame serves as an x cursor that steps 80 px and wraps at
                                // the screen width; the spawn point is 6 px (1536) above posY.
                                entitySelf.frame = (entitySelf.frame + 80) % GameCanvas.screenWidth;
                                Effects.spawn(39, Effects.defaultCount, entitySelf.posX + (entitySelf.frame << 8), entitySelf.posY - 1536, GameUtil.randomRange(3, 5) << 8, 0, 0, 0);
                            }
                            if(GameUtil.randomInt(3) == 0)
                                Effects.spawn(40, Effects.defaultCount, entitySelf.posX + (GameUtil.randomInt(GameCanvas.screenWidth) << 8), entitySelf.posY + 1024 + ((GameUtil.randomInt(GameCanvas.halfWidth) << 8)), GameUtil.randomRange(2, 4) << 8, 0, 0, 0);
                            break;

                        case 73: // 'I'
                            g.setColor(entitySelf.state != 0 ? 0xcaac7c : 0x8a8a90);
                            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            // Draws 64 fresh random diagonal streaks over the whole screen each
                            // frame; state 0 selects the grey colour.
                            for(int i = 0; i < 64; i++)
                            {
                                final int rx = GameUtil.randomInt(GameCanvas.screenWidth);
                                final int ry = GameUtil.randomInt(GameCanvas.screenHeight);
                                g.drawLine(rx, ry, rx - 5, ry + 10);
                            }

                            break;

                        default:
                            drawSprite(g, Camera.screenX(x), Camera.screenY(y), entitySelf, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            break;
                    }
                }
            }

    }

    /**
     * A frame is drawn as the components from frameComponentStart[frame] up to the next frame's
     * start. For each component, the clip is set to the sprite's rectangle and the whole sheet is
     * drawn offset so that only that rectangle shows.
     */
    public static final void drawSprite(Graphics g, int x, int y, Entity entity, int clipWidth, int clipHeight)
    {
        int component = 0;
        int index = entity.frame;
        component = GameAssets.frameComponentStart[index];
        for(int componentEnd = GameAssets.frameComponentStart[index + 1]; component < componentEnd; component++)
        {
            int sprite = GameAssets.componentSpriteIndex[component];
            int width = GameAssets.spriteWidth[sprite];
            if(width == 0)
                continue;
            int height = GameAssets.spriteHeight[sprite];
            int clipY = y;
            clipY += GameAssets.componentOffsetY[component];
            index = entity.imageIndex;
            int clipX;
            int drawX;
            // a mirrored image exists at index + 63; use it when the variant is -1
            if(index != -1 && GameAssets.images[index + 63] != null && entity.variant == -1)
            {
                // The mirrored copy reflects the component within the box width. For example,
                // boxWidth 20, width 8 and offset 2 give clipX = x + 10, and the source x is taken
                // from the sheet's right edge.
                clipX = x + (GameAssets.boxWidth[entity.type] - width - GameAssets.componentOffsetX[component]);
                index = index + 63;
                drawX = clipX - (GameAssets.imageWidths[index] - GameAssets.spriteX[sprite] - width);
            }
            else
            {
                clipX = x + GameAssets.componentOffsetX[component];
                drawX = clipX - GameAssets.spriteX[sprite];
            }
            try
            {
                g.setClip(clipX, clipY, width, height);
                g.clipRect(0, 0, clipWidth, clipHeight);
                g.drawImage(GameAssets.images[index], drawX, clipY - GameAssets.spriteY[sprite], 0);
                continue;
            }
            catch(Exception exception)
            {
                // A failed draw is logged, and the loop moves on to the remaining components.
                GameUtil.log("Failed to render entity(" + entity + ") of type: " + entity.type + " @ " + GameEngine.tick + " ii: " + index + "(" + GameAssets.images[index] + ")");
            }
        }

    }

    public static final void setAnimation(Entity entity, int animation)
    {
        // The entry is entityStateStart[type] + animation. When the entity has an image but no
        // mirrored copy, variant 1 selects the entry after it instead.
        int start = GameAssets.entityStateStart[entity.type];
        int entry = start += animation;
        if(entity.imageIndex != -1 && GameAssets.images[entity.imageIndex + 63] == null)
            entry += entity.variant != 1 ? 0 : 1;
        entity.frame = GameAssets.stateFrameIndex[entry];
        entity.frameTimer = GameAssets.frameDuration[entity.frame];
        // Restarts timing from the first frame's duration and clears animDone.
        entity.animDone = false;
    }

    /**
     * Align the x position of entity b to entity a
     * @param a
     * @param b
     * @param flipped
     */
    public static final void alignX(Entity a, Entity b, int flipped)
    {
        // Sets only b.posX and ignores b's boxLeft and parent. With flipped 1, b starts at a's box
        // right edge; otherwise b's box width ends at a's box left edge.
        int begin = a.posX + (a.parent == null ? 0 : a.parent.posX) + (GameAssets.boxLeft[a.type] << 8);
        if(flipped == 1)
            b.posX = begin + (GameAssets.boxWidth[a.type] << 8);
        else
            b.posX = begin - (GameAssets.boxWidth[b.type] << 8);
    }

    public static final Entity findByType(int type)
    {
        // Returns the first match from the head, or null when none is found.
        for(Entity e = activeHead; e != null; e = e.next)
            if(e.type == type)
                return e;

        return null;
    }

    public static Entity activeHead = null;
    public static Entity activeTail = null;
    public static Entity freePool = null;
    /**
     * Three screen widths in 8.8 fixed point, fixed at class initialization. For example, a 176 px
     * screen gives 528 px, or 135168.
     */
    public static final int activeRange;
    /**
     * Holds up to 48 entries; renderAll fills it and updateAll reads it.
     */
    private static Entity[] collidable = new Entity[48];
    private static int collidableCount = 0;
    public byte type;
    /**
     * posX and posY are 8.8 fixed point and are relative to parent when parent is set.
     */
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int maxVelX;
    public int maxVelY;
    public int moveSpeed;
    public int extraB;
    public int accelY;
    /**
     * The value 255 means no state change is pending.
     */
    public int nextState;
    public int state;
    public int variant;
    public int frame;
    public int frameTimer;
    public boolean animDone;
    /**
     * Bits used here: 1 physics, 2 hidden, 4 frozen animation, 8 deactivate when the animation
     * ends, 0x10 no update, 0x20 not collidable, 0x40 tests collisions, 0x100 ignores the update
     * range, 0x200 skips the tile sweep.
     */
    public int flags;
    public int imageIndex;
    public int counter;
    public int health;
    public int contactFlags;
    public boolean active;
    public byte direction;
    public int spare;
    public Entity parent;
    /**
     * The link field shared by the active list and the free pool; an entity is in only one list at
     * a time.
     */
    public Entity next;

    public int getWidth()
    {
        return GameAssets.boxWidth[type];
    }

    public int getHeight()
    {
        return GameAssets.boxHeight[type];
    }

    public int getRight()
    {
        // getRight and getBottom are pixel offsets from the entity's position, not world
        // coordinates.
        return GameAssets.boxLeft[type] + GameAssets.boxWidth[type];
    }

    public int getBottom()
    {
        return GameAssets.boxTop[type] + GameAssets.boxHeight[type];
    }

    /**
     * Lists 16 types; only these update while the engine is in state 6.
     */
    public static final boolean isDuelType(int type)
    {
        switch(type)
        {
        case 0: // '\0'
        case 8: // '\b'
        case 13: // '\r'
        case 17: // '\021'
        case 18: // '\022'
        case 19: // '\023'
        case 26: // '\032'
        case 27: // '\033'
        case 28: // '\034'
        case 36: // '$'
        case 72: // 'H'
        case 91: // '['
        case 93: // ']'
        case 94: // '^'
        case 102: // 'f'
        case 123: // '{'
            return true;
        }
        return false;
    }

    static
    {
        // Each new entity is pushed onto the pool head, which caps the number of live entities at
        // 256.
        for(int index = 0; index < 256; index++)
        {
            Entity entity = new Entity();
            entity.next = freePool;
            freePool = entity;
        }

        activeRange = GameCanvas.screenWidth * 3 << 8;
    }
}
