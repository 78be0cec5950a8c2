package maze2.event;

/**
 * 移動イベントに使う定数を定義する。
 */
public interface MoveEventVariables
{
	/** マスク マップ名 */
	int MAP_NAME_MASK = 0xff;
	/** マスク 移動先 */
	int MAP_TO_MASK = 0xff00;
	/** マスク 移動元 */
	int MAP_FROM_MASK = 0xff0000;

	/**
	 * ワープを示すマスク
	 * 1だったら即ワープする
	 */
	int MAP_WARP_MASK = 0x1000000;
	/**
	 * セル指定移動を示すマスク
	 */
	int CELL_CHANGE_MASK = 1 << 25;	// 33554432

}
