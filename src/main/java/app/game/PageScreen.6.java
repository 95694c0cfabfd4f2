package app.game;

import battle.Expedition;
import battle.Tile;
import battle.Unit;
import core.GameState;
import app.data.Character;
import app.data.Mission;
import app.data.Mood;
import app.data.Skill;
import data.Talent;
import data.Tracker;
import java.util.Vector;
import ralrarex.android.ui.KeyInput;
import ralrarex.android.ui.Widget;
import ralrarex.android.util.Messages;
import ralrarex.android.util.StringUtil;

public final class PageScreen extends BaseScreen
{
	private static final int[] COST_TABLE = {1, 10, 10000, 800, 50, 1, 5000, 1000, 1000, 1000, 10, 1};
	protected static final String[] MENU_ITEMS = {"\u753b\u9762", "\uff7d\uff8b\uff9f\uff70\uff84\uff9e", "BGM",
			"\u52b9\u679c\u97f3", "\u901a\u8ca8\u5358\u4f4d", "\u753b\u9762\u56de\u8ee2"};
	public int choice;
	public int subChoice;
	private GameState gameState;
	private KeyInput input;
	private int scroll;
	private String[] itemNames;
	private int phase;
	private int[] statGains;
	private int frame;
	private String[] captions;
	// screen or dialog opened from this one; its result is read on the next update
	private PageScreen child;
	public int chosenIndex;
	public int nextValue;
	public int cursor;
	public Unit unit;
	public Tile tile;
	public Skill skill;
	public Mood mood;
	public Character character;
	public int[] coords;
	public Expedition expedition;
	public Mission mission;
	public Talent talent;
	public int[] entryIds;
	public int[] options;
	public int[] flags;
	public Vector entries;
	public Vector items;
	public boolean[] checked;
	public Widget widget;
	public int pageNo = 0;
	public int pageCount = 0;
	// set to 1 on the "do not recruit this time" confirmation
	public int tag = -1;
	// 0 when the screen was confirmed
	public int result = -1;
	public int screenId;
	private int selected;

	private boolean updateState()
	{
		boolean running = true;
		boolean off = false;
		if (this.screenId == 21)
		{
			// A confirmed child closes this screen too. Any other result drops the child so the
			// next confirm builds a fresh one.
			if (this.child != null)
			{
				if (this.child.result == 0)
				{
					return goBack();
				}
				this.child = null;
			}
			this.frame = (this.frame + 1) % 20;
			this.gameState.board.windows[1].refresh();
			moveCursor(this.entryIds.length, 6, false);
			if (this.input.isRepeat(65536))
			{
				// Adding the length before % keeps the result non-negative, because Java's % keeps
				// the dividend's sign. For example, cursor 0 of 3 gives (0 - 1 + 3) % 3 = 2.
				this.cursor = (this.cursor - 1 + this.options.length) % this.options.length;
			}
			else if (this.input.isRepeat(262144))
			{
				this.cursor = (this.cursor + 1 + this.options.length) % this.options.length;
			}
			if (this.input.isTrigger(1048576))
			{
				int slot = this.options[this.cursor];
				Unit target = this.gameState.findUnit(this.entryIds[this.selected]);
				// Slots 3 and 4 open the equipment choice, and every other slot opens the member
				// menu (25).
				if (slot == 3)
				{
					running = openEquipChoice(3, target);
				}
				else if (slot == 4)
				{
					running = openEquipChoice(4, target);
				}
				else
				{
					this.child = new PageScreen(25);
					this.child.entryIds = this.entryIds;
					this.child.unit = target;
					running = openScreen(this.child);
				}
			}
			else if (this.gameState.isPressed(3))
			{
				running = goBack();
			}
			else if (this.gameState.isPressed(41))
			{
				PageScreen page = new PageScreen(43);
				page.entryIds = this.entryIds;
				page.checked = this.checked;
				running = openScreen(page);
			}
		}
		else if (this.screenId == 49)
		{
			if (this.child != null)
			{
				if (this.child.result == 0)
				{
					return goBack();
				}
				this.child = null;
			}
			this.frame = (this.frame + 1) % 20;
			this.gameState.board.windows[1].refresh();
			moveCursor(this.entryIds.length, 6, false);
			if (this.input.isRepeat(65536))
			{
				this.cursor = (this.cursor - 1 + this.options.length) % this.options.length;
			}
			else if (this.input.isRepeat(262144))
			{
				this.cursor = (this.cursor + 1 + this.options.length) % this.options.length;
			}
			if (this.input.isTrigger(1048576))
			{
				int slot = this.options[this.cursor];
				Unit target = this.gameState.findUnit(this.entryIds[this.selected]);
				if (slot == 3)
				{
					running = openEquipChoice(3, target);
				}
				else if (slot == 4)
				{
					running = openEquipChoice(4, target);
				}
				else
				{
					// This is the same as screen 21, but the member page opened is 50.
					this.child = new PageScreen(50);
					this.child.entryIds = this.entryIds;
					this.child.unit = target;
					running = openScreen(this.child);
				}
			}
			else if (this.gameState.isPressed(3))
			{
				running = goBack();
			}
			else if (this.gameState.isPressed(41))
			{
				PageScreen page = new PageScreen(43);
				page.entryIds = this.entryIds;
				page.checked = this.checked;
				running = openScreen(page);
			}
		}
		else if (this.screenId != 25 && this.screenId != 50 && this.screenId != 35)
		{
			if (this.screenId == 26)
			{
				// equipping an item: choice 3 is the weapon slot, choice 4 the accessory slot
				Character owner = this.unit.getCharacter();
				// Taking the frame modulo Integer.MAX_VALUE wraps it to 0 instead of letting it
				// overflow to a negative value.
				this.frame = (this.frame + 1) % Integer.MAX_VALUE;
				this.gameState.board.windows[0].refresh();
				this.gameState.board.windows[1].refresh();
				moveCursor(this.entryIds.length, 5, false);
				if (this.input.isRepeat(65536))
				{
					this.cursor = (this.cursor - 1 + 7) % 7;
				}
				else if (this.input.isRepeat(262144))
				{
					this.cursor = (this.cursor + 1 + 7) % 7;
				}
				if (this.input.isTrigger(1048576))
				{
					int itemId = this.entryIds[this.selected];
					int count = this.gameState.stock[itemId];
					// The count treats the item the owner already holds as available, so choosing
					// the equipped weapon unequips it even when none are left in stock.
					if (this.choice == 3)
					{
						if (owner.weapon == itemId)
						{
							count++;
						}
						if (count > 0)
						{
							// The previous weapon goes back into stock before the new one is taken
							// out, so the total of each item is kept. For example, with A equipped
							// and two of B in stock, choosing B gives stock[A] + 1, weapon B and
							// stock[B] = 1.
							if (owner.weapon != -1)
							{
								this.gameState.stock[owner.weapon]++;
							}
							if (owner.weapon == itemId)
							{
								owner.weapon = -1;
							}
							else
							{
								owner.weapon = itemId;
								this.gameState.stock[itemId]--;
							}
						}
					}
					// This uses the same stock rule as the weapon branch, written inline: the held
					// accessory counts as one extra, and choosing it again unequips it.
					if (this.choice == 4 && (owner.accessory == itemId ? count + 1 : count) > 0)
					{
						if (owner.accessory != -1)
						{
							this.gameState.stock[owner.accessory]++;
						}
						if (owner.accessory == itemId)
						{
							owner.accessory = -1;
						}
						else
						{
							owner.accessory = itemId;
							this.gameState.stock[itemId]--;
						}
					}
				}
				else if (this.gameState.isPressed(3))
				{
					running = goBack();
				}
			}
			else if (this.screenId == 27)
			{
				// level up: roll the gains, show the animation, then apply them
				this.frame = (this.frame + 1) % Integer.MAX_VALUE;
				Character owner = this.unit.getCharacter();
				// Phase 0 waits 4 frames and then rolls the gains. Phase 1 runs for 45 frames.
				if (this.phase == 0)
				{
					if (this.frame >= 4)
					{
						this.phase = 1;
						this.frame = 0;
						this.statGains = new int[4];
						// Range is a fifth of the remaining headroom, capped at 20. Base is half
						// the range rounded up, at least 1, and one step moves from range to base
						// when range is positive. For example, strength 50 of 100 gives range 10
						// and base 5, then 9 and 6, so the gain is random(6) + 9.
						int range1 = GameState.min((owner.strengthMax - owner.strength) / 5, 20);
						int base1 = GameState.max((range1 + 1) / 2, 1);
						if (range1 > 0)
						{
							range1--;
							base1++;
						}
						// The strength gain is floored at 5, even when there is no headroom left.
						this.statGains[0] = GameState.max(GameState.random(base1) + range1, 5);
						// The other three stats are capped at 4 steps, and their gains are floored
						// at 0.
						int range2 = GameState.min((owner.intellectMax - owner.intellect) / 5, 4);
						int base2 = GameState.max((range2 + 1) / 2, 1);
						if (range2 > 0)
						{
							range2--;
							base2++;
						}
						this.statGains[1] = GameState.max(GameState.random(base2) + range2, 0);
						int range3 = GameState.min((owner.agilityMax - owner.agility) / 5, 4);
						int base3 = GameState.max((range3 + 1) / 2, 1);
						if (range3 > 0)
						{
							range3--;
							base3++;
						}
						this.statGains[2] = GameState.max(GameState.random(base3) + range3, 0);
						int range4 = GameState.min((owner.staminaMax - owner.stamina) / 5, 4);
						int base4 = GameState.max((range4 + 1) / 2, 1);
						if (range4 > 0)
						{
							range4--;
							base4++;
						}
						this.statGains[3] = GameState.max(GameState.random(base4) + range4, 0);
						// These are read before the level is raised in phase 2.
						this.chosenIndex = owner.getTalentIndex();
						this.nextValue = owner.getLevelThreshold(owner.level + 1);
					}
				}
				else if (this.phase == 1)
				{
					if (this.frame >= 45)
					{
						this.phase = 2;
						this.frame = 0;
					}
				}
				else if (this.phase == 2)
				{
					// Frame 2 occurs only once in phase 2 because the frame only counts up, so the
					// gains are added exactly once. Confirming is accepted only from frame 5,
					// after they are applied.
					if (this.frame == 2)
					{
						owner.level++;
						owner.strength += this.statGains[0];
						owner.intellect += this.statGains[1];
						owner.agility += this.statGains[2];
						owner.stamina += this.statGains[3];
					}
					if (this.frame >= 5 && this.input.isTrigger(1048576))
					{
						running = goBack();
					}
				}
			}
			else if (this.screenId == 20)
			{
				this.frame = (this.frame + 1) % 20;
				this.gameState.board.windows[0].refresh();
				// The row bound is the length of the current page's id list.
				moveCursor(((int[]) this.entries.elementAt(this.cursor)).length, 4, false);
				int previous = this.cursor;
				if (this.input.isRepeat(262144))
				{
					this.cursor = (this.cursor + 1) % this.entries.size();
				}
				if (this.input.isRepeat(65536))
				{
					this.cursor = (this.cursor - 1 + this.entries.size()) % this.entries.size();
				}
				// Changing page resets the row and scroll, because the new page may be shorter.
				if (this.cursor != previous)
				{
					this.selected = 0;
					this.scroll = 0;
				}
				// Back is ignored in a frame where confirm is also triggered.
				if (!this.input.isTrigger(1048576) && this.gameState.isPressed(3))
				{
					running = goBack();
				}
			}
			else if (this.screenId == 28)
			{
				if (this.child != null)
				{
					if (this.child.result == 0)
					{
						// The confirmed dialog refers to the page and row under the cursor, which
						// do not move while the dialog is open. Payment happens only here, not
						// when the dialog is opened.
						int[] ids = (int[]) this.entries.elementAt(this.cursor);
						Skill target = this.gameState.skills[ids[this.selected]];
						this.gameState.ready[target.id] = false;
						this.gameState.spend(target.getCost());
						this.gameState.addEvent(1, 5, target.getCost());
						// Types 3 and 4 are added to stock and the screen stays open with a
						// message. Any other type is recorded in save.values[20], with [21] reset,
						// and the screen closes with result 0.
						if (target.type != 3 && target.type != 4)
						{
							this.gameState.save.values[20] = target.id;
							this.gameState.save.values[21] = 0;
							this.result = 0;
							// Flagged entries lose their ready state on both exits, here and on
							// back.
							for (int i = 0; i < this.flags.length; i++)
							{
								if (this.flags[i] == 1)
								{
									this.gameState.ready[i] = false;
								}
							}
							return goBack();
						}
						this.child = null;
						this.gameState.stock[target.id]++;
						return openScreen(messageDialog(StringUtil.replace(Messages.get("<0>\u3092\u958b\u767a\u3057\u307e\u3057\u305f"), "<0>",
								target.name)));
					}
					this.child = null;
				}
				this.frame = (this.frame + 1) % 20;
				this.gameState.board.windows[1].refresh();
				int[] ids = (int[]) this.entries.elementAt(this.cursor);
				// An empty page skips cursor movement, and the confirm branch checks the length
				// too, so an empty page does nothing.
				if (ids.length > 0)
				{
					moveCursor(ids.length, 5, false);
				}
				// each page keeps its own cursor and scroll position
				this.entryIds[this.cursor] = this.selected;
				this.options[this.cursor] = this.scroll;
				if (this.input.isRepeat(65536))
				{
					this.cursor = (this.cursor - 1 + this.entries.size()) % this.entries.size();
				}
				else if (this.input.isRepeat(262144))
				{
					this.cursor = (this.cursor + 1 + this.entries.size()) % this.entries.size();
				}
				this.selected = this.entryIds[this.cursor];
				this.scroll = this.options[this.cursor];
				if (this.input.isTrigger(1048576))
				{
					int[] pageIds = (int[]) this.entries.elementAt(this.cursor);
					if (pageIds.length > 0)
					{
						Skill target = this.gameState.skills[pageIds[this.selected]];
						target.refresh();
						if (this.gameState.save.money[0] < target.getCost())
						{
							running = openScreen(messageDialog("\u8cc7\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
						}
						else
						{
							this.child = messageDialog(StringUtil.replace(StringUtil.replace(Messages.get("<0>\u3092\u652f\u6255\u3044\n<1>\u3092\u958b\u767a\u3057\u307e\u3059"),
									"<0>", formatCost("\u4e07\u5186", target.getCost())), "<1>", target.name),
									"\u306f\u3044\t\u3044\u3044\u3048");
							running = openScreen(this.child);
						}
					}
				}
				else if (this.gameState.isPressed(3))
				{
					for (int i = 0; i < this.flags.length; i++)
					{
						if (this.flags[i] == 1)
						{
							this.gameState.ready[i] = false;
						}
					}
					running = goBack();
				}
			}
			else if (this.screenId == 29)
			{
				// development results: each confirm press skips or advances one result
				this.frame = (this.frame + 1) % Integer.MAX_VALUE;
				this.gameState.board.windows[1].refresh();
				if (this.input.isTrigger(1048576))
				{
					// While the current result is still animating, the first press jumps the frame
					// to its end, and only a later press advances. Page 0 lasts 16 frames per
					// entry, and a result lasts 32 frames for type 2 with first effect 17,
					// otherwise 16. Six frames are added to either, so three entries give 3 * 16 +
					// 6 = 54.
					int duration;
					if (this.cursor == 0)
					{
						duration = this.entries.size() * 16;
					}
					else
					{
						int[] outcome = (int[]) this.items.elementAt(this.cursor - 1);
						Skill developed = this.gameState.skills[outcome[0]];
						if (developed.type == 2 && developed.effects[0][0] == 17)
						{
							duration = 32;
						}
						else
						{
							duration = 16;
						}
					}
					duration += 6;
					if (this.frame < duration)
					{
						this.frame = duration;
					}
					else
					{
						if (this.cursor > 0)
						{
							int[] outcome = (int[]) this.items.elementAt(this.cursor - 1);
							Skill developed = this.gameState.skills[outcome[0]];
							if (developed.type == 2)
							{
								int[][] effects = developed.effects;
							}
							// Each revealed skill not yet owned is marked ready, or marked owned
							// for types 3 and 4.
							if (!this.gameState.owned[developed.id])
							{
								int type = this.gameState.skills[developed.id].type;
								if (type != 4 && type != 3)
								{
									this.gameState.setReady(developed.id, true);
								}
								else
								{
									this.gameState.setOwned(developed.id, true);
								}
							}
						}
						this.cursor++;
						this.frame = 0;
					}
					// This is reached once the cursor has moved past the last item. Entries tagged
					// -1 pay money and entries tagged -2 give points. Items of types 3, 4 and 5
					// add outcome[1] to stock, and the others become ready.
					if (this.cursor >= this.items.size() + 1)
					{
						for (int i = 0; i < this.entries.size(); i++)
						{
							int[] reward = (int[]) this.entries.elementAt(i);
							if (reward[0] == -1)
							{
								this.gameState.earn(reward[1]);
								this.gameState.addEvent(0, 1, reward[1]);
							}
							else if (reward[0] == -2)
							{
								this.gameState.gainPoints(reward[1]);
							}
						}
						for (int i = 0; i < this.items.size(); i++)
						{
							int[] outcome = (int[]) this.items.elementAt(i);
							Skill developed = this.gameState.skills[outcome[0]];
							int type = developed.type;
							if (type != 4 && type != 3)
							{
								if (type == 5)
								{
									this.gameState.stock[developed.id] += outcome[1];
									if (!this.gameState.owned[developed.id])
									{
										this.gameState.setOwned(developed.id, false);
									}
								}
								else
								{
									this.gameState.setReady(developed.id, true);
								}
							}
							else
							{
								this.gameState.stock[developed.id] += outcome[1];
								if (!this.gameState.owned[developed.id])
								{
									this.gameState.setOwned(developed.id, false);
								}
							}
						}
						running = goBack();
					}
				}
			}
			else if (this.screenId == 33)
			{
				// choosing the expedition members
				this.frame = (this.frame + 1) % 20;
				this.gameState.board.windows[1].refresh();
				moveCursor(this.entryIds.length, 6, false);
				if (this.input.isRepeat(65536))
				{
					this.cursor = (this.cursor - 1 + this.options.length) % this.options.length;
				}
				else if (this.input.isRepeat(262144))
				{
					this.cursor = (this.cursor + 1 + this.options.length) % this.options.length;
				}
				if (this.input.isTrigger(1048576))
				{
					int count = 0;
					int fee = 0;
					for (int i = 0; i < this.checked.length; i++)
					{
						if (this.checked[i])
						{
							fee += this.gameState.members[this.entryIds[i]].getFee();
							count++;
						}
					}
					// A busy member cannot be toggled in either direction. The member limit and
					// the funds check below block only adding a member.
					if (!this.gameState.members[this.entryIds[this.selected]].isIdle())
					{
						String text = Messages.get("<0>\u306f\n\u73fe\u5728\u4ed6\u306e\u4f5c\u696d\u3092\u3057\u3066\u3044\u307e\u3059");
						String suffix = Messages.usesHonorific() ? Messages.get("\u3055\u3093") : "";
						running = openScreen(messageDialog(StringUtil.replace(text, "<0>", this.gameState.members[this.entryIds[this.selected]].name + suffix)));
					}
					else if (count == this.mission.getMaxMembers() && !this.checked[this.selected])
					{
						running = openScreen(messageDialog(Messages.get("\u53c2\u52a0\u51fa\u6765\u308b\u6700\u5927\u4eba\u6570\u306b\n\u9054\u3057\u3066\u3044\u307e\u3059")));
					}
					else if (!this.checked[this.selected] && this.gameState.members[this.entryIds[this.selected]].getFee() + fee > 0
							&& this.gameState.save.money[0] < this.gameState.members[this.entryIds[this.selected]].getFee() + fee)
					{
						running = openScreen(messageDialog(Messages.get("\u8cc7\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093")));
					}
					else
					{
						// The variable off is never changed from false, so this toggles the check.
						this.checked[this.selected] = !this.checked[this.selected] ? true : off;
					}
				}
				else if (this.gameState.isPressed(1))
				{
					running = goBack();
				}
				else if (this.gameState.isPressed(41))
				{
					PageScreen page = new PageScreen(43);
					page.entryIds = this.entryIds;
					page.checked = this.checked;
					running = openScreen(page);
				}
			}
			else if (this.screenId != 31 && this.screenId != 32)
			{
				if (this.screenId == 36)
				{
					if (this.child != null)
					{
						if (this.child.result == 0)
						{
							// The selected id becomes the tile's target, and -1 stops the current
							// work.
							this.tile.setTarget(this.entryIds[this.selected]);
							return goBack();
						}
						this.child = null;
					}
					this.frame = (this.frame + 1) % 20;
					this.gameState.board.windows[0].refresh();
					moveCursor(this.entryIds.length, 5, false);
					if (this.input.isTrigger(1048576))
					{
						String work;
						if (this.tile.hasFlag(262144))
						{
							work = Messages.get("\u88fd\u54c1");
						}
						else if (this.tile.hasFlag(16777216))
						{
							work = Messages.get("\u63a1\u6398");
						}
						else if (this.tile.hasFlag(33554432))
						{
							work = Messages.get("\u6750\u6599\u52a0\u5de5");
						}
						else
						{
							work = Messages.get("\u6750\u6599\u7814\u7a76");
						}
						// A tile with flag 128 closes without asking.
						if (this.tile.hasFlag(128))
						{
							running = goBack();
						}
						else
						{
							if (this.entryIds[this.selected] == -1)
							{
								this.child = messageDialog(StringUtil.replace(Messages.get("<0>\u3092\u505c\u6b62\u3057\u307e\u3059"),
										"<0>", work), "\u306f\u3044\t\u3044\u3044\u3048");
							}
							else
							{
								Skill target = this.gameState.skills[this.entryIds[this.selected]];
								this.child = messageDialog(StringUtil.replace(StringUtil.replace(Messages.get("<0>\u306e\n<1>\u3092\u958b\u59cb\u3057\u307e\u3059"),
										"<0>", target.name), "<1>", work), "\u306f\u3044\t\u3044\u3044\u3048");
							}
							running = openScreen(this.child);
						}
					}
					else if (this.gameState.isPressed(3))
					{
						running = goBack();
					}
				}
				else if (this.screenId == 37)
				{
					// expedition setup: route, members and departure
					if (this.child != null)
					{
						// A route choice is taken only when confirmed. The member list is read
						// back whatever the result, since the checked array is shared, so edits
						// are kept even after back.
						if (this.child.screenId == 38)
						{
							if (this.child.result == 0)
							{
								this.chosenIndex = this.child.selected;
							}
						}
						else if (this.child.screenId == 33)
						{
							Vector vector = new Vector<>();
							for (int i = 0; i < this.child.entryIds.length; i++)
							{
								if (this.child.checked[i])
								{
									vector.addElement(new Integer(this.child.entryIds[i]));
								}
							}
							this.options = GameState.toIntArray(vector);
						}
						else if (this.child.result == 0)
						{
							// A route of -1 means no travel time, -2 reuses the mission's elapsed
							// time, and any other value is an index into areas.
							long route = this.entryIds[this.chosenIndex];
							long time;
							if (route == -1L)
							{
								time = 0L;
							}
							else if (route == -2L)
							{
								time = this.mission.elapsed;
							}
							else
							{
								time = this.mission.getTravelTime(this.gameState.areas[(int) route].distance);
							}
							// The destination is taken from mood first, then tile, then coords.
							if (this.mood != null)
							{
								this.gameState.dispatchTo(this.mood, this.options, time);
							}
							else if (this.tile != null)
							{
								this.gameState.dispatchToTile(this.tile.col, this.tile.row, this.options, time);
							}
							else if (this.coords != null)
							{
								this.gameState.dispatchToPoint(this.coords[0], this.coords[1], this.options, time);
							}
							this.result = 0;
							return goBack();
						}
						this.child = null;
					}
					// The 120 post is sent only while its flag is not yet set.
					if (!this.gameState.hasFlag(120))
					{
						this.gameState.post(120, null);
					}
					this.frame = (this.frame + 1) % Integer.MAX_VALUE;
					int routeRow = -1;
					int departRow;
					int membersRow;
					int rowCount;
					// A route row exists only for target 0 after some time has elapsed. Otherwise
					// routeRow stays -1 and never matches selected.
					if (this.mission.target == 0 && this.mission.elapsed > 0L)
					{
						departRow = 2;
						membersRow = 1;
						rowCount = 3;
						routeRow = 0;
					}
					else
					{
						membersRow = 0;
						rowCount = 2;
						departRow = 1;
					}
					if (this.input.isRepeat(131072))
					{
						this.selected = (this.selected - 1 + rowCount) % rowCount;
					}
					if (this.input.isRepeat(524288))
					{
						this.selected = (this.selected + 1 + rowCount) % rowCount;
					}
					if (this.input.isTrigger(1048576))
					{
						if (this.selected == membersRow)
						{
							this.child = new PageScreen(33);
							this.child.mission = this.mission;
							Vector vector = new Vector<>();
							for (int i = 0; i < this.gameState.members.length; i++)
							{
								if (this.gameState.members[i].isHired())
								{
									vector.addElement(new Integer(i));
								}
							}
							this.child.entryIds = GameState.toIntArray(vector);
							// Members already in options start out checked.
							this.child.checked = new boolean[this.child.entryIds.length];
							for (int i = 0; i < this.options.length; i++)
							{
								int memberId = this.options[i];
								for (int j = 0; j < this.child.checked.length; j++)
								{
									if (this.child.entryIds[j] == memberId)
									{
										this.child.checked[j] = true;
									}
								}
							}
							running = openScreen(this.child);
						}
						else if (this.selected == routeRow)
						{
							this.child = new PageScreen(38);
							this.child.mission = this.mission;
							this.child.entryIds = this.entryIds;
							this.child.selected = this.chosenIndex;
							this.child.moveCursor(this.child.entryIds.length, 7, true);
							running = openScreen(this.child);
						}
						else if (this.selected == departRow)
						{
							int fee = 0;
							for (int i = 0; i < this.options.length; i++)
							{
								fee += this.gameState.members[this.options[i]].getFee();
							}
							// Funds are checked before the empty-party check.
							if (fee > 0 && this.gameState.save.money[0] < fee)
							{
								running = openScreen(messageDialog("\u8cc7\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
							}
							else if (this.options.length == 0)
							{
								running = openScreen(messageDialog("\u968a\u54e1\u3092\u6700\u4f4e\u4e00\u4eba\u306f\n\u52a0\u3048\u3066\u304f\u3060\u3055\u3044"));
							}
							else
							{
								this.child = messageDialog(StringUtil.replace(Messages.get("<0>\u3092\u652f\u6255\u3044\n\u63a2\u7d22\u968a\u3092\u51fa\u767a\u3055\u305b\u307e\u3059"),
										"<0>", formatCost("\u4e07\u5186", fee)), "\u306f\u3044\t\u3044\u3044\u3048");
								running = openScreen(this.child);
							}
						}
					}
					else if (this.gameState.isPressed(43))
					{
						// Key 43 clears the whole party.
						this.options = new int[0];
					}
					else if (this.gameState.isPressed(3))
					{
						running = goBack();
					}
				}
				else if (this.screenId == 38)
				{
					this.frame = (this.frame + 1) % Integer.MAX_VALUE;
					this.gameState.board.windows[0].refresh();
					moveCursor(this.entryIds.length, 7, false);
					if (this.input.isTrigger(1048576))
					{
						this.result = 0;
						running = goBack();
					}
					else if (this.gameState.isPressed(3))
					{
						running = goBack();
					}
				}
				else if (this.screenId == 45)
				{
					this.frame = (this.frame + 1) % 20;
					if (this.input.isRepeat(65536))
					{
						this.cursor = (this.cursor - 1 + 3) % 3;
					}
					if (this.input.isRepeat(262144))
					{
						this.cursor = (this.cursor + 1) % 3;
					}
					if (this.gameState.isPressed(3))
					{
						running = goBack();
					}
				}
				else if (this.screenId == 44)
				{
					this.frame = (this.frame + 1) % 20;
					this.gameState.board.windows[0].refresh();
					if (this.input.isTrigger(1048576))
					{
						running = openScreen(new PageScreen(48));
					}
					else if (this.gameState.isPressed(3))
					{
						running = goBack();
					}
				}
				else if (this.screenId == 48)
				{
					this.frame = (this.frame + 1) % 20;
					if (this.input.isRepeat(131072))
					{
						// At most 7 rows are visible, so scroll runs from 0 to size - 7.
						this.scroll = GameState.clamp(this.scroll - 1, 0, this.entries.size() - 7);
					}
					else if (this.input.isRepeat(524288))
					{
						this.scroll = GameState.clamp(this.scroll + 1, 0, this.entries.size() - 7);
					}
					else if (this.gameState.isPressed(3))
					{
						running = goBack();
					}
				}
			}
			else
			{
				this.frame = (this.frame + 1) % 20;
				this.gameState.board.windows[1].refresh();
				moveCursor(this.entryIds.length, 6, false);
				if (this.input.isRepeat(65536))
				{
					this.cursor = (this.cursor - 1 + this.options.length) % this.options.length;
				}
				else if (this.input.isRepeat(262144))
				{
					this.cursor = (this.cursor + 1 + this.options.length) % this.options.length;
				}
				if (this.gameState.isPressed(3))
				{
					running = goBack();
				}
				else if (this.gameState.isPressed(41))
				{
					PageScreen page = new PageScreen(43);
					page.entryIds = this.entryIds;
					page.checked = this.checked;
					running = openScreen(page);
				}
			}
		}
		else
		{
			// 25: member menu, 50: level up, 35: recruiting
			Character candidate = this.gameState.members[this.entryIds[this.cursor]];
			if (this.child != null)
			{
				// The child is cleared first, so a dialog cancelled without result 0 just returns
				// to the list.
				int childResult = this.child.result;
				int childTag = this.child.tag;
				this.child = null;
				if (childResult == 0 && this.screenId == 35)
				{
					// Tag 1 marks the decline dialog. Its confirmation records 0 and closes
					// without a result.
					if (childTag == 1)
					{
						Tracker.record(this.mission.id, 0);
						openScreen(dialogFor(candidate.id, candidate.declineMessage, this.gameState.save.names[0]));
						return goBack();
					}
					int points = candidate.recruitPoints;
					if (points > 0)
					{
						this.gameState.spendPoints(points);
					}
					openScreen(dialogFor(candidate.id, candidate.joinMessage, this.gameState.save.names[0]));
					PageScreen page = new PageScreen(40);
					page.character = candidate;
					openScreen(page);
					this.gameState.post(109, this.gameState.save.names[0] + "\t" + candidate.name);
					Tracker.record(this.mission.id, 1);
					candidate.setStatus(2);
					// Here choice is used as the area index.
					this.gameState.areas[this.choice].recruitCount++;
					this.result = 0;
					return goBack();
				}
			}
			this.frame = (this.frame + 1) % Integer.MAX_VALUE;
			this.gameState.board.windows[0].refresh();
			this.gameState.board.windows[1].refresh();
			if (this.input.isRepeat(65536))
			{
				this.cursor = (this.cursor - 1 + this.entryIds.length) % this.entryIds.length;
			}
			if (this.input.isRepeat(262144))
			{
				this.cursor = (this.cursor + 1) % this.entryIds.length;
			}
			Character current = this.gameState.members[this.entryIds[this.cursor]];
			if (this.screenId == 25)
			{
				if (this.input.isRepeat(131072))
				{
					this.selected = (this.selected - 1 + 3) % 3;
				}
				if (this.input.isRepeat(524288))
				{
					this.selected = (this.selected + 1) % 3;
				}
				Unit placed = this.gameState.findUnit(current.id);
				// When the member is placed on the map in mode 0, the first key label becomes the
				// locate action (42).
				if (this.gameState.map.mode == 0 && placed != null && placed.position != null)
				{
					setKeyLabels(GameState.KEY_LABELS[42], GameState.KEY_LABELS[slotLayouts[this.screenId][1]]);
				}
				else
				{
					setKeyLabels(GameState.KEY_LABELS[slotLayouts[this.screenId][0]], GameState.KEY_LABELS[slotLayouts[this.screenId][1]]);
				}
			}
			if (this.input.isTrigger(1048576))
			{
				Unit placed = this.gameState.findUnit(current.id);
				if (this.screenId == 25)
				{
					// Rows 0 and 1 are the equipment slots 3 and 4, and row 2 opens the talent
					// page.
					if (this.selected != 0 && this.selected != 1)
					{
						if (this.selected == 2)
						{
							PageScreen page = new PageScreen(39);
							page.character = current;
							// The talent is attached only when the index is not -1.
							if (current.getTalentIndex() != -1)
							{
								page.talent = this.gameState.talents[current.getTalentIndex()];
							}
							running = openScreen(page);
						}
					}
					else
					{
						int slot = -1;
						if (this.selected == 0)
						{
							slot = 3;
						}
						else if (this.selected == 1)
						{
							slot = 4;
						}
						running = openEquipChoice(slot, placed);
					}
				}
				else if (this.screenId == 50)
				{
					int cost = current.getLevelUpCost();
					// A cost of -1 means no level-up is offered, and confirming does nothing.
					if (cost != -1)
					{
						if (this.gameState.save.money[0] < cost)
						{
							running = openScreen(messageDialog("\u8cc7\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
						}
						else
						{
							// Money is charged before screen 27 opens, and that screen has no
							// cancel path.
							this.gameState.spend(cost);
							this.gameState.addEvent(1, 4, cost);
							PageScreen page = new PageScreen(27);
							page.unit = this.gameState.findUnit(current.id);
							running = openScreen(page);
						}
					}
				}
				else if (this.screenId == 35)
				{
					int points = current.recruitPoints;
					if (points > 0 && this.gameState.save.values[19] < points)
					{
						running = openScreen(messageDialog("\u7814\u7a76\u30dd\u30a4\u30f3\u30c8\u304c\u8db3\u308a\u307e\u305b\u3093"));
					}
					else if (points == 0)
					{
						String text = Messages.get("<0>\u3092\u52e7\u8a98\u3057\u307e\u3059");
						String suffix = Messages.usesHonorific() ? "\u3055\u3093" : "";
						this.child = messageDialog(StringUtil.replace(text, "<0>", current.name + suffix), "\u306f\u3044\t\u3044\u3044\u3048");
						running = openScreen(this.child);
					}
					else
					{
						String text = StringUtil.replace(Messages.get("\u7814\u7a76\uff8e\uff9f\uff72\uff9d\uff84\u3092 <0> \u6e21\u3057\n<1>\u3092\u52e7\u8a98\u3057\u307e\u3059"),
								"<0>", String.valueOf(points));
						String suffix = Messages.usesHonorific() ? "\u3055\u3093" : "";
						this.child = messageDialog(StringUtil.replace(text, "<1>", current.name + suffix), "\u306f\u3044\t\u3044\u3044\u3048");
						running = openScreen(this.child);
					}
				}
			}
			else if (this.gameState.isPressed(42))
			{
				// show the member's position on the map
				if (this.gameState.map.mode == 0)
				{
					Unit placed = this.gameState.findUnit(current.id);
					if (placed.position != null)
					{
						this.gameState.map.focus(placed.position);
						this.result = 0;
						running = goBack();
					}
				}
			}
			else if (this.gameState.isPressed(3))
			{
				if (this.screenId == 35)
				{
					// Backing out of recruiting asks for confirmation instead of closing at once.
					this.child = messageDialog("\u4eca\u56de\u306f\u52e7\u8a98\u3057\u307e\u305b\u3093",
							"\u306f\u3044\t\u3044\u3044\u3048");
					this.child.tag = 1;
					running = openScreen(this.child);
				}
				else
				{
					running = goBack();
				}
			}
		}
		return running;
	}
}
