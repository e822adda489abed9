/**
 * The game's text in its one shipped language, Chinese: labels by id, and the dialogue groups (the
 * prompts, the help and about pages, the record labels).
 */
public final class GameText {
	public static final String[] labels = {
			"确定", "退出", "", "设置", "", "", "继续", "帮助", "关于", "开启声音？",
			"", "语言", "中文", "主菜单", "返回", "选择", "更改", "继续游戏", "声音", "振动",
			"", "开", "关", "是", "否", "版本", "", "", "载入中", "得分",
			"血", "命", "弹", "时", "", "返回主菜单？", "确定吗？", "", "重置进度", "关卡",
			"新游戏", "更多游戏", "访问更多游戏？", "新", "按键说明" };

	public static final String[][] dialogues = {
			{}, {},
			{ "", "", "", "", "", "开启自动跟踪？" },
			{}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
			// Help page 18: how a level plays.
			{ "敌军从右方分批攻来，走到基地前便会进攻。",
					"移动你的部队，在射程之内开火，消灭敌人。",
					"敌人头上的横条是它的耐久，打空即被消灭。",
					"基地被攻击会掉血，血尽失去一条命，命尽则失败。",
					"弹药有限，消灭敌人可补充弹药。",
					"在时限内消灭所有敌人即可过关。" },
			// Help page 19: the keys.
			{ "左右键或4、6：移动部队", "上下键或2、8：上下换层", "确定键或5：开火", "左软键：切换部队", "右软键：暂停" },
			// Help page 20: the record and the awards; rows 5, 8, 11, 14, 17 and 20 stand beside their
			// icons.
			{ "每关结束后记录成绩：", "消灭与来犯敌军、射击数、", "损失生命、奖章和得分。", "过关可得以下奖章：", "",
					"神速", "用时不超过时限一半", "",
					"无损", "没有损失生命", "",
					"节约", "剩余弹药不少于一半", "",
					"神枪", "每一发都命中敌人", "",
					"满血", "基地血量丝毫未减", "",
					"全能", "集齐以上五种奖章" },
			// About page 21: its fourth row is replaced by the version.
			{ "关于本游戏", "一款手机横版射击游戏。", "", "", "感谢游玩！" },
			// The record labels, the total results item and the first help topic.
			{ "", "奖章", "总分", "消灭/敌军", "射击", "损失生命", "总成绩", "游戏说明" } };
}
