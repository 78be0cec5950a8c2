/*
 * Holds the game's characters in a fixed array, of which only the first characterNum_ slots are
 * live, and runs per-frame work over them: moving non-party characters, sorting by vertical
 * position, drawing and removal. Removal takes two steps: setRemoval asks a character to delete
 * itself, and removeCharacters, called at the end of move, later compacts the array. paint depends
 * on ySort having run first, because it stops at the first character below the visible area.
 */
package maze2;

import java.awt.Graphics;
import java.util.logging.Level;

import maze2.event.GameEvent;

/**
 * Character 集合クラス
 */
public final class Characters implements GameVariables {

	/**
	 * Fixed capacity; once it is reached, addCharacter prints an error and drops the new
	 * character.
	 */
	private final static int CHARACTER_MAX = 101; 
	// 領域 character_
	private GameCharacter[] character_ = new GameCharacter[CHARACTER_MAX];
	// Characterの数 characterNum_
	private int characterNum_ = 0; 

	public void initialize() {
		for (int i = 0; i < characterNum_; i++) {
			if (character_[i] != null) {
				character_[i].delete(true);
			}
		}
		// Slots are not cleared, but every loop reads only indices below characterNum_, so the old
		// entries are ignored.
		characterNum_ = 0;
	}
	/**
	 * Characteの配列の取得
	 * @return	character_
	 */
	public GameCharacter[] getCharacters() {
		return character_;
	}

	public void move(GameMap map, GameEvent eventOfCellXY, double speedScale, boolean snake) {
		for (int i = 0; i < characterNum_; i++) {
			if (!character_[i].isPartyMember() && !character_[i].isRemoval()) {
				character_[i].moveTo(map, eventOfCellXY, snake);
				// moveTo runs before move for each character; characters flagged for removal
				// during this pass are compacted out afterwards.
				character_[i].move(map, speedScale, snake);
			}
		}
		removeCharacters();
	}
	public void swap15Puzzle(int x1, int y1, int x2, int y2) {
		// Each tile spans 12 cells, and only cells strictly inside a tile's border move: for x1 =
		// 0, left1 is 1, so cells 2 to 11 qualify and shift by 12 per tile step.
		int left1 = x1 * 12 + 1;
		int top1 = y1 * 12 + 1;
		int left2 = x2 * 12 + 1;
		int top2 = y2 * 12 + 1;
		for (int i = 0; i < characterNum_; i++) {
			int cellX = character_[i].getCellX();
			int cellY = character_[i].getCellY();
			if (left1 < cellX && cellX < left1 + 11 && top1 < cellY && cellY < top1 + 11) {
				character_[i].setCellXY(cellX + ((x2 - x1) * 12), cellY + ((y2 - y1) * 12));
			} else if (left2 < cellX && cellX < left2 + 11 && top2 < cellY && cellY < top2 + 11) {
				character_[i].setCellXY(cellX + ((x1 - x2) * 12), cellY + ((y1 - y2) * 12));
			}
		}
	}
	/**
	 * This is a bubble sort ascending by y. Each pass settles the last unsorted slot, so finish
	 * shortens the range. Party members at the same x and y are also swapped when par.compareOrder
	 * returns a negative value for the pair.
	 */
	public void ySort(Party par) {
		boolean loop = true;
		int finish = 0;

		while (loop) {
			loop = false;
			for (int i = 0; i < characterNum_ - 1 - finish; i++) {
				if (character_[i].getY() > character_[i + 1].getY() || (character_[i].isPartyMember() && character_[i + 1].isPartyMember() && character_[i].getX() == character_[i + 1].getX() && character_[i].getY() == character_[i + 1].getY() && par.compareOrder(character_[i], character_[i + 1]) < 0)) {
					GameCharacter temp = character_[i];
					character_[i] = character_[i + 1];
					character_[i + 1] = temp;
					loop = true;
				}
			}
			finish++;
		}
	}
	public void addCharacter(GameCharacter chara) {
		//エラー
		if (characterNum_ == CHARACTER_MAX) {
			System.out.println("Error in Characters.addCharacter: add " + Integer.toHexString(chara.getNo()) + " : Full character!");
			return;
		}
		character_[characterNum_++] = chara;
	}
	// isRemoval()==true なものだけを character_ から取り除く
	public void removeCharacters() {
		for (int i = 0; i < characterNum_; i++) {
			if (character_[i].isRemoval()) {
				character_[i] = null;
				 // Shifting keeps the remaining characters in order, so an earlier ySort still
				 // holds for paint.
				 for (int j = i; j < characterNum_ - 1; j++) {
					character_[j] = character_[j + 1];
				}
				character_[characterNum_ - 1] = null;
				characterNum_--;
				i--; // the next character has moved into slot i
			}
		}
	}
	public void setRemoval(GameCharacter chara) {
		// The character marked as mine is never deleted here; the method logs a stack trace and a
		// warning, then returns.
		if (chara.isMine()) {
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
				LOGGER.logp(Level.WARNING, "Character", " _removeCharacters()", "mine remove");
			}
			return;
		}
		// delete receives true only when no other character with the same number is already
		// flagged for removal.
		chara.delete((this.getNumberOfSameCharacter(chara) == 0));
	}
	// 座標で指定
	public void setRemoval(int cellX, int cellY) {
		for (int i = 0; i < characterNum_; i++) {
			if (character_[i].getCellX() == cellX && character_[i].getCellY() == cellY) {
				setRemoval(character_[i]);
				// Only the first character on the cell is flagged.
				break;
			}
		}
	}
	// キャラクター番号で指定
	public void setRemoval(int charaNo) {
		for (int i = 0; i < characterNum_; i++) {
			if (character_[i].getNo() == charaNo) {
				setRemoval(character_[i]);
				break;
			}
		}
	}
	public void setRemovalNotPartyMember() {
		for (int i = 0; i < characterNum_; i++) {
			if (!character_[i].isPartyMember()) {
				setRemoval(character_[i]);
			}
		}
	}
	public int getNumberOfSameCharacter(GameCharacter chara) {
		int charaNo = chara.getNo();
		int count = 0;
		for (int i = 0; i < characterNum_; i++) {
			// Counts characters other than chara that share its number and are already flagged for
			// removal.
			if (character_[i] != chara && character_[i].getNo() == charaNo && character_[i].isRemoval()) {
				count++;
			}
		}
		return count;
	}
	public GameCharacter getCharacterOnCell(int cellX, int cellY) {
		for (int i = 0; i < characterNum_; i++) {
			if (character_[i].getCellX() == cellX && character_[i].getCellY() == cellY) {
				return character_[i];
			}
		}
		return null;
	}
	public GameCharacter getCharacterFromOldCell(int cellX, int cellY) {
		for (int i = 0; i < characterNum_; i++) {
			if (character_[i].getOldCellX() == cellX && character_[i].getOldCellY() == cellY) {
				return character_[i];
			}
		}
		return null;
	}
	public void setInTalk(boolean talk) {
		for (int i = 0; i < characterNum_; i++) {
			character_[i].setInTalk(talk);
		}
	}
	public void paint(Graphics g, int cellX, int cellY, int rounding) {
		// The window is a square of half-width rounding, tested against getX and getY: for
		// example, cellX 10 with rounding 3 accepts x from 7 to 13.
		int leftLimit = cellX - rounding;
		int rightLimit = cellX + rounding;
		int topLimit = cellY - rounding;
		int bottomLimit = cellY + rounding;

		for (int i = 0; i < characterNum_; i++) {
			if (!character_[i].isRemoval()) {
				int y = character_[i].getY();
				//縦座標昇順にソートされているのが条件
				if (y > bottomLimit) {
					break;
				}
				int x = character_[i].getX();
				if (y >= topLimit && x >= leftLimit && x <= rightLimit) {
					character_[i].paint(g);
				}
			}
		}
	}
	public void calcDrawXY(int x, int y) {
		for (int i = 0; i < characterNum_; i++) {
			character_[i].calcDrawXY(x, y);
		}
	}
	public void paintMine(Graphics g) {
		for (int i = 0; i < characterNum_; i++) {
			if (character_[i].isMine()) {
				character_[i].paint(g);
				// Only the first character marked as mine is drawn.
				break;
			}
		}
	}
	// 各Characterの flushImages() を発動する
	public void flushImages() {
		if (character_ != null) {
			for (int i = 0; i < characterNum_; i++) {
				character_[i].flushImages();
			}
		}
	}
}
