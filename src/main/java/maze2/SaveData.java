/*
 * Holds one saved game as plain fields written through setters and read back through getters;
 * Party.save stores the party's cell and direction, and Party.load places the party on the centre
 * of that cell. It implements Serializable, so default Java serialization writes every field,
 * including the nested map arrays and the untyped list, whose elements must themselves be
 * serializable.
 */
package maze2;

import java.io.Serializable;
import java.util.ArrayList;

public final class SaveData implements Serializable {
    /**
     * Fixed at 0; data written with a different value fails to deserialize with
     * InvalidClassException.
     */
    static final long serialVersionUID = 0;

    private int no_;
    private int cellX_;
    private int cellY_;
    private int dir_;
    private short[] itemNum_;
    private ArrayList eventItemOrder_;
    private char[] eventFlg_;
    private long time_;
    private String date_;
    private int floor_;
    private int[][][] objectMap_;
    private int[][][][] mapData_;
    private byte[][][] walkLogData_;

    public SaveData() {
    }

    public void setNo(int in) {
        no_ = in;
    }

    public int getNo() {
        return no_;
    }

    public void setPartyCellXY(int x, int y) {
        cellX_ = x;
        cellY_= y;
    }

    public int getPartyCellX() {
        return cellX_;
    }

    public int getPartyCellY() {
        return cellY_;
    }

    public void setPartyDir(int in) {
        dir_ = in;
    }

    public int getPartyDir() {
        return dir_;
    }

    /**
     * Array and list setters keep the caller's reference without copying, so later changes to the
     * passed object show up here and in what gets serialized.
     */
    public void setItemNum(short[] in1) {
        itemNum_ = in1;
    }

    public short[] getItemNum() {
        return itemNum_;
    }

    public void setEventItemOrder(ArrayList in) {
        eventItemOrder_ = in;
    }

    public ArrayList getEventItemOrder() {
        return eventItemOrder_;
    }

    public void setEventFlg(char[] in) {
        eventFlg_ = in;
    }

    public char[] getEventFlg() {
        return eventFlg_;
    }

    public void setTime(long in) {
        time_ = in;
    }

    public long getTime() {
        return time_;
    }

    public void setDate(String in) {
        date_ = in;
    }

    public String getDate() {
        return date_;
    }

    public void setFloor(int in) {
        floor_ = in;
    }

    public int getFloor() {
        return floor_;
    }

    public void setObjectMap(int[][][] in) {
        objectMap_ = in;
    }

    public int[][][] getObjectMap() {
        return objectMap_;
    }

    public void setMapData(int[][][][] in) {
        mapData_ = in;
    }

    public int[][][][] getMapData() {
        return mapData_;
    }

    public void setWalkLogData(byte[][][] walk) {
        walkLogData_ = walk;
    }

    public byte[][][] getWalkLogData() {
        return walkLogData_;
    }
}
