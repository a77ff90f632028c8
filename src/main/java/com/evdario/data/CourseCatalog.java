/*
 * Supplies two fixed catalogs of lessons as tables of strings with three columns per row: a
 * numeric id stored as text, a display title, and a group label. Nothing is read from outside;
 * each call builds and fills fresh arrays, so a caller may change the rows it gets back without
 * affecting later calls. Row order is the order in which callers will see the entries.
 */
package com.evdario.data;

public class CourseCatalog {
	/**
	 * Returns seven rows, and the group label in every row is the empty string rather than null.
	 */
	public String[][] getPhonicsCourses()
	{
		// The outer length must equal the number of rows assigned below. Each placeholder inner
		// array is replaced by a literal row, so every row ends up with exactly three elements.
		String list[][] = new String [7][3] ;
		list[0] = new String []{"10743","英语字母表",""};
		list[1] = new String []{"10746","英语音标详解",""};
		list[2] = new String []{"10684","英语单词拼读规则",""};
		list[3] = new String []{"10699","海论音标",""};
		list[4] = new String []{"10691","新东方语音语调",""};
		list[5] = new String []{"10698","BBC英语发音教程",""};
		list[6] = new String []{"10700","海论5分钟英语快餐",""};
		return list;
	}

	/**
	 * Returns 60 rows that all carry the same series label in the third column. Titles start with
	 * a bracketed unit and lesson number, so the six units of ten lessons run from [1.1] at index
	 * 0 to [6.10] at index 59.
	 */
	public String[][] getDialogueLessons()
	{
		// If a row is added here without raising 60, the assignment throws
		// ArrayIndexOutOfBoundsException. If the size is raised without adding a row, the extra
		// rows stay as three nulls.
		String list[][] = new String [60][3] ;
		list[0] = new String []{"512","[1.1] Greetings 问候语","新英语900句"};
		list[1] = new String []{"513","[1.2] Expression In Class 课堂用语","新英语900句"};
		list[2] = new String []{"514","[1.3] Identifying Objects 辨别物品","新英语900句"};
		list[3] = new String []{"821","[1.4] About Belongings 关于所有物","新英语900句"};
		list[4] = new String []{"1252","[1.5] Identifying People 辨别身份","新英语900句"};
		list[5] = new String []{"1359","[1.6] About Introduction 关于介绍","新英语900句"};
		list[6] = new String []{"2071","[1.7] Year, Month And Day 年、月、日","新英语900句"};
		list[7] = new String []{"2473","[1.8] Talking About Objects 谈论事物","新英语900句"};
		list[8] = new String []{"2634","[1.9] Talking About Time 叙述时间","新英语900句"};
		list[9] = new String []{"2737","[1.10] About Dates 关于日期","新英语900句"};
		list[10] = new String []{"2827","[2.1] About Visits 关于拜访","新英语900句"};
		list[11] = new String []{"2939","[2.2] About Language 关于语言","新英语900句"};
		list[12] = new String []{"2941","[2.3] Talking About Activities 谈论活动","新英语900句"};
		list[13] = new String []{"3176","[2.4] About Age 关于年龄","新英语900句"};
		list[14] = new String []{"4758","[2.5] Talking About Daily Activities 谈论日常生活","新英语900句"};
		list[15] = new String []{"6393","[2.6] Talking About Yesterday 谈论昨天的事","新英语900句"};
		list[16] = new String []{"7805","[2.7] Talking With Friends 与朋友聊天","新英语900句"};
		list[17] = new String []{"7806","[2.8] Talking About The Past 谈论过去","新英语900句"};
		list[18] = new String []{"7865","[2.9] Asking About The Address 询问地址","新英语900句"};
		list[19] = new String []{"7866","[2.10] Asking Questions 提问题","新英语900句"};
		list[20] = new String []{"8904","[3.1] Measuring And Comparing 形容物品、度量、比较","新英语900句"};
		list[21] = new String []{"8905","[3.2] Asking For Help 寻求帮助","新英语900句"};
		list[22] = new String []{"8906","[3.3] Asking Directions 打听情况和问路","新英语900句"};
		list[23] = new String []{"8908","[3.4] About Marriage 关于婚姻","新英语900句"};
		list[24] = new String []{"8909","[3.5] Talking About Neighbors And Friends 谈论邻居和朋友","新英语900句"};
		list[25] = new String []{"8910","[3.6] Planning The Future 计划将来","新英语900句"};
		list[26] = new String []{"8911","[3.7] Talking About The Weather 谈论天气","新英语900句"};
		list[27] = new String []{"8912","[3.8] About Sickness 关于生病","新英语900句"};
		list[28] = new String []{"8914","[3.9] Talking About Habits 谈论日常生活习惯","新英语900句"};
		list[29] = new String []{"8915","[3.10] Asking For Other's Opinions 询问别人的意见","新英语900句"};
		list[30] = new String []{"8916","[4.1] Making Plans 订计划","新英语900句"};
		list[31] = new String []{"8917","[4.2] About Decisions 关于决定","新英语900句"};
		list[32] = new String []{"8918","[4.3] Traveling 旅游","新英语900句"};
		list[33] = new String []{"8920","[4.4] About Shopping 关于购物","新英语900句"};
		list[34] = new String []{"8925","[4.5] In The Restaurant 餐馆进餐","新英语900句"};
		// From this row on the ids count down (10732 at index 35 to 10708 at index 59), while
		// earlier ids count up. Rows follow lesson order, not id order, so a caller cannot
		// binary-search or sort by id and keep the lessons in sequence.
		list[35] = new String []{"10732","[4.6] About Evening Entertainment 关于夜生活","新英语900句"};
		list[36] = new String []{"10731","[4.7] Appointments 约会","新英语900句"};
		list[37] = new String []{"10730","[4.8] Seeing A Doctor 看医生","新英语900句"};
		list[38] = new String []{"10729","[4.9] Making A Phonecall 打电话","新英语900句"};
		list[39] = new String []{"10728","[4.10] About Mail 关于邮政","新英语900句"};
		list[40] = new String []{"10727","[5.1] Talking About Feelings 叙述感受","新英语900句"};
		list[41] = new String []{"10726","[5.2] Looking For A House 寻找住房","新英语900句"};
		list[42] = new String []{"10725","[5.3] Talking About Dressing 谈论衣着","新英语900句"};
		list[43] = new String []{"10724","[5.4] Expressing Different Opinions 表达不同的观点","新英语900句"};
		list[44] = new String []{"10723","[5.5] About Things In The future 考虑将来可能从事的活动","新英语900句"};
		list[45] = new String []{"10722","[5.6] Things That Might Have Happened 可能发生的事","新英语900句"};
		list[46] = new String []{"10721","[5.7] Talking About Likes And Dislikes 询问喜欢和不喜欢的事","新英语900句"};
		list[47] = new String []{"10720","[5.8] Putting Forward Your Own Opinions 提出自己的想法","新英语900句"};
		list[48] = new String []{"10719","[5.9] Asking For Help 请别人帮忙","新英语900句"};
		list[49] = new String []{"10718","[5.10] Getting Ready For A Journey 准备旅行","新英语900句"};
		list[50] = new String []{"10717","[6.1] Countries And Nationalities 国家和国籍","新英语900句"};
		list[51] = new String []{"10716","[6.2] Geography And Land Features 地理和地貌","新英语900句"};
		list[52] = new String []{"10715","[6.3] School And Education 学校和教育","新英语900句"};
		list[53] = new String []{"10714","[6.4] About Jobs 关于工作","新英语900句"};
		list[54] = new String []{"10713","[6.5] Farms And Factories 农场和工厂","新英语900句"};
		list[55] = new String []{"10712","[6.6] About Hobbies 关于爱好","新英语900句"};
		list[56] = new String []{"10711","[6.7] Recreational Activities 文体活动","新英语900句"};
		list[57] = new String []{"10710","[6.8] About Newspapers And Magazines 关于报纸杂志","新英语900句"};
		list[58] = new String []{"10709","[6.9] Radio And TV 收音机和电视机","新英语900句"};
		list[59] = new String []{"10708","[6.10] About Music And Literature 关于音乐和文学","新英语900句"};

		return list;
	}
}
