/*
 * Immutable tile address (zoom, x, y) with an optional map mode, used as a queue entry and as a
 * log label.
 */
package de.mirorix.saveoffline;

import de.mirorix.maputils.MapMode;

public class TileInfo {
    
    public final int x;
    public final int y;
    public final int zoom;
    public final MapMode mapMode;

    public TileInfo(final int x, final int y, final int zoom, final MapMode mapMode) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
        this.mapMode = mapMode;
    }

    @Override
    public int hashCode() {
        // Puts x from bit 19 up, y into bits 6 to 18 and zoom at the bottom; mapMode is left out,
        // so tiles differing only in mode share a hash but stay unequal.
        return this.x << 19 & ~0x7ffff | this.y << 6 & 0x7ffc0 | this.zoom;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj!=null && obj instanceof TileInfo){
            TileInfo ti = (TileInfo)obj;
            return (ti.x == this.x && ti.y == this.y && ti.zoom == this.zoom && ti.mapMode == this.mapMode);
        }else
            return super.equals(obj);
    }

    @Override
    public String toString() {
        return "z=" + zoom + " x=" + x + " y=" + y;
    }
}
