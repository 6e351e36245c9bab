package unnamed;

import java.io.DataInputStream;

/**
 * Dialogue - 对话系统
 *
 * 负责加载和渲染游戏中的对话内容，数据通过 ItemList 从数据流解析。
 *
 * 条目格式：
 *   "@[L/R]<头像ID>@<对话文本>"
 *     - L/R : L 表示左侧头像，其他表示右侧头像
 *     - 头像ID : 无法解析时两侧头像均为 -1
 *     - 文本 : 对话的文字内容
 *   不含 "@" 或只含一个 "@" 的条目整体作为文本显示。
 *
 * 对话段落（segments）说明：
 *   - 段落之间以内容为 "split" 的条目分隔
 *   - segments[] 数组记录了每个段落在 items 列表中的边界索引
 */
public final class Dialogue {

    /* ================================================================
       实例字段
       ================================================================ */

    private ItemList items;              // 原始对话数据列表，从数据流解析而来
    private static String separator = "split"; // 段落分隔标记
    private int count;                   // 对话段落总数（split 标记数量 + 1）
    private int[] segments;              // 段落边界索引数组，长度为 count+1
    private byte[] lineWidths;           // 换行信息：[0] 为行数，[n] 为第 n 行（从 1 起）的字符数
    private int lineIndex;               // 当前条目内已翻过的行数，初始为 0
    private int pos;                     // 当前正在显示的条目在 items 中的索引，初始为 0
    private int entry;                   // 当前段落编号，初始为 0
    private int entryStart;              // 当前段落在 items 中的起始索引（含）
    private int entryEnd;                // 当前段落在 items 中的结束索引（不含）
    private String text;                 // 当前显示的对话文本内容，初始为 ""
    private GameScreen screen;           // 所属的 GameScreen 引用，用于屏幕切换和背景绘制

    /* ---------- 头像索引 ----------
     * leftHead  : 左侧头像索引，-1 表示左侧无头像
     * rightHead : 右侧头像索引，-1 表示右侧无头像
     */
    public int leftHead;
    public int rightHead;

    /* ---------- 渲染状态 ---------- */
    private int scroll;       // 滚动偏移，加载条目时归零
    private int textY = 270;  // 对话框中文字的 Y 起始坐标（像素）
    private int phase;        // 动画阶段：0=静止, 1..phaseLimit=文字上移, 100..108=颜色淡入

    /* ---------- 淡入颜色 ----------
     * colors[]  : 6 种文字颜色，淡入时按 colors[108 - phase] 依次选取
     * color     : 当前实际使用的文字颜色 */
    private int[] colors = {4008720, 7428667, 11501888, 13279332, 14331245, 14465142};
    private int color;
    private int phaseLimit = 10; // 文字上移阶段的最大帧数
    private boolean modal; // true = 由 start() 开启，读完后直接结束对话

    /* ================================================================
       公共方法
       ================================================================ */

    /** 重置对话状态（文本、头像、段落编号） */
    public final void reset() {
        text = "";
        entry = 0;
        leftHead = rightHead = -1;
    }

    /** 清空对话状态并释放对话数据 */
    public final void release() {
        text = ""; // 清空文本
        entry = 0; // 重置段落编号
        leftHead = -1; // 清空左侧头像索引
        rightHead = -1;
        segments = null; // 清空段落数组
        lineWidths = null;
        items.release(); // 释放对话数据
        items = null; // 清空对话数据列表
    }

    /**
     * 构造函数：从 DataInputStream 加载对话数据并解析段落结构
     *
     * 初始化逻辑：
     *   1. items.load(in) 将数据流内容解析到 ItemList 中，随后关闭数据流
     *   2. 遍历所有条目，统计 "split" 标记的数量
     *   3. 段落总数 = split标记数 + 1
     *   4. segments[] 数组记录各 split 标记在 items 中的索引
     *
     * 出现异常时仅忽略，不抛出。
     *
     * @param in     对话数据输入流
     * @param screen 所属的 GameScreen
     */
    public Dialogue(DataInputStream in, GameScreen screen) {
        this.leftHead = this.rightHead = -1; // -1 表示无头像
        this.text = ""; // 对话文本初始化为空
        this.screen = screen; // 保存 GameScreen 引用
        try {
            items = new ItemList();
            // 将对话数据解析到 items 列表中
            items.load(in);
            in.close();
            // 遍历所有条目，统计 "split" 标记的数量
            int splitCount = 0;
            for (int i = 0; i < items.size; i++) {
                if (items.get(i).equals(separator)) {
                    splitCount++;
                }
            }
            // 段落总数 = split 数量 + 1
            this.count = splitCount + 1;
            // 段落边界数组：长度 = count + 1（最后一个元素标记数据结束）
            this.segments = new int[this.count + 1];
            // For example, items ["a", "split", "b", "c"] give count 2 and segments [0, 1, 4].
            this.segments[0] = 0; // 第一段起点永远是 0
            this.segments[this.count] = items.size; // 最后一段的终点 = 整个数据列表的边界
            // 再次遍历，记录每个 split 标记在 items 中的实际索引
            splitCount = 0;
            for (int i = 0; i < items.size; i++) {
                if (items.get(i).equals(separator)) {
                    // A boundary points at the split marker itself; start() and select() step past
                    // it, and isFinished() stops on it.
                    this.segments[splitCount + 1] = i; // split 标记的位置即当前段落的终点
                    splitCount++;
                }
            }

        } catch (Exception e) {
            // Failures are swallowed, so segments may be left null or partly filled, and start()
            // or select() then fail.
        }
    }

    /**
     * 主渲染方法 - 每帧调用
     *
     * 本段对话读完时，根据 modal、entry 与 TextRenderer.state 切换屏幕后返回。
     *
     * 否则推进动画阶段（由 phase 变量控制）：
     *   1..phaseLimit : 每帧文字上移 2 像素
     *   100..108      : 从 103 起按 colors[108 - phase] 改变文字颜色，108 后归 0
     *   101、102      : 只在裁剪区域内重绘背景，不绘制文字
     */
    public final void paint() {
        // ---- 检查是否已读完本段对话 ----
        if (isFinished()) {

            // 由 start() 开启的对话：直接结束
            if (modal) {
                // A modal dialogue ignores entry and state and always requests screen 12 with
                // pendingCode 65535.
                GameScreen.requestScreen(12, false);
                TextRenderer.pendingCode = 65535;
                GameScreen.textRenderer.flush();
                GameCanvas.refresh();
                return;
            }

            // ---- 第一段对话结束 → 切换到 13 号屏幕 ----
            if (entry == 0) {
                // State 0 set here also passes the check below, so showPanel runs and screen 13 is
                // requested and applied a second time before returning.
                TextRenderer.state = 0;
                GameScreen.setScreen(13);
                screen.updateScreen(); // 应用屏幕切换
                GameScreen.textRenderer.menu.open(1);
            }
            // ---- 非第一段 → 状态处于 (0, 65535) 之间时结束 ----
            else if (TextRenderer.state > 0 && TextRenderer.state < 65535) {
                // Setting 65535 makes the state-0 check below fail, so the else branch requests
                // screen 12 once more.
                GameScreen.requestScreen(12, false);
                TextRenderer.state = 65535;
                GameScreen.textRenderer.flush();
                GameCanvas.refresh();
            }

            // Only entry 1 also sets 65535 and flushes; entries above 1 just show the panel and
            // request screen 12.
            if (TextRenderer.state == 0) {
                GameScreen.textRenderer.showPanel(0, true);

                if (entry == 0) {
                    TextRenderer.state = 0;
                    GameScreen.setScreen(13);
                    screen.updateScreen(); // 应用屏幕切换
                    return;
                }

                if (entry == 1) {
                    TextRenderer.state = 65535;
                    GameScreen.textRenderer.flush();
                    GameCanvas.refresh();
                }
                GameScreen.requestScreen(12, false);
            }
            else {
                GameScreen.requestScreen(12, false);
            }
            return; // 对话结束，退出 paint()
        }

        // ---- 对话未结束，执行正常文字渲染逻辑 ----

        // ---- 文字上移阶段 ----
        // phase > 0 且 phase < 100 时，每帧向上移动 2 像素
        if (phase > 0 && phase < 100) {
            // With phaseLimit 10, phase 1 to 10 moves 10 frames of 2 pixels, one 20-pixel line.
            textY -= 2; // 每帧上移 2 像素（一行 20 像素）
            phase++; // 推进动画帧计数
            if (phase > phaseLimit) {
                phase = 0; // 超时，重置为静止状态
            }
        }

        // phase >= 100 时进入颜色淡入阶段
        if (phase >= 100) {
            // loadEntry sets 100; frames 101 and 102 draw no text, 103 to 107 use colors[5] down
            // to colors[1], and 108 uses colors[0] and ends the fade.
            phase++; // 推进动画帧计数
            if (phase >= 103) {
                // 颜色索引 = 108 - phase，从 5 到 0
                this.color = this.colors[108 - phase];
                if (phase > 107) {
                    phase = 0; // 淡入完成
                }
            }
        }

        // phase=101：限制重绘区域
        if (phase == 101) {
            GameCanvas.graphics.setClip(105, 305, 60, 15);
        }

        // phase=102：限制重绘区域
        if (phase == 102) {
            GameCanvas.graphics.setClip(60, 290, 120, 30);
        }

        // 绘制背景
        screen.drawStatusBar();
        // 重置裁剪区域为全屏
        GameCanvas.graphics.setClip(0, 0, 240, 320);

        // On these two frames only the clipped background is redrawn, and the text waits for later
        // frames.
        if (phase == 101 || phase == 102) {
            return;
        }

        // ---- 逐行渲染对话文字 ----
        int lineStart = 0; // 当前行开始的字符位置（用于截取子串）
        int lineEnd = 0; // 当前行结束的字符位置
        // This length comes from the raw item, which may still hold the "@...@" prefix, so it can
        // exceed text.length(); the clamp at the substring keeps the last line inside text.
        int textLength = items.get(pos).length(); // 当前条目原文的总长度

        // 遍历所有需要渲染的行
        for (int lineIdx = 0; lineIdx < lineWidths[0]; lineIdx++) {

            // 第一行从文本首字符开始，后续行用累计长度定位
            if (lineIdx == 0) {
                lineStart = 0; // 第一行起点
            } else {
                // Line k starts at the sum of widths 1 to k; widths [3, 10, 12, 5] give lines
                // 0-10, 10-22 and 22 to the end.
                lineStart += lineWidths[lineIdx]; // 加上前一行的长度
            }

            // 计算当前行的结束位置
            if (lineIdx + 1 >= lineWidths[0]) {
                // 最后一行：一直到文本末尾
                lineEnd = textLength;
            } else {
                // 中间行：起点加上本行长度
                lineEnd = lineStart + lineWidths[lineIdx + 1];
            }

            // 设置文字颜色
            GameCanvas.graphics.setColor(this.color);

            // 设置行的裁剪区域（对话框内）
            GameCanvas.graphics.setClip(0, 270, 240, 40);

            // 计算当前行的 Y 坐标：基准 Y + 行索引 × 20 像素
            int drawY = this.textY + lineIdx * 20;

            // 截取当前行的文本子串并绘制
            String visibleText = this.text.substring(lineStart, lineEnd > this.text.length() ? this.text.length() : lineEnd);
            // Anchor 20 is Graphics.TOP | LEFT; only rows inside the 40-pixel clip from y 270
            // show, so two 20-pixel lines are visible, and each scroll moves the next one in.
            GameCanvas.graphics.drawString(visibleText, 22, drawY, 20);
            // 重置裁剪区域（绘制完成后恢复）
            GameCanvas.graphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * 按键事件处理
     *
     * 仅处理键码 -1 ~ -4 和数字键 '8'（56）。
     *
     * 逻辑：
     *   1. 如果对话已完成（pos >= entryEnd），忽略按键
     *   2. 如果当前正在执行动画（phase != 0），忽略按键
     *   3. 否则将 lineIndex 递增：
     *      - 如果已到达最后一行，则加载下一条目
     *      - 如果不是最后一行，开始文字上移动画
     *
     * @param keyCode 键码
     */
    public final void handleKey(int keyCode) {
        switch (keyCode) {
            case -4:
            case -3:
            case -2:
            case -1:
            case 56: // '8'
                if (isFinished()) {
                    return; // 已读完，忽略
                }
                // Keys are also ignored during the colour fade, since loadEntry leaves phase at
                // 100.
                if (phase != 0) {
                    return; // 正在动画中，忽略
                }
                lineIndex++; // 行索引递增

                // 判断是否到达最后一行
                // lineIndex is raised first, so a 3-line entry scrolls on the first press and
                // advances on the second; a 1-line entry advances at once.
                if (lineIndex + 1 >= lineWidths[0]) {
                    // ---- 已是最后一行，进入下一条目 ----
                    pos++;
                    // 检查本段是否还有条目
                    if (isFinished()) {
                        return; // 没有更多条目，对话结束
                    }
                    // loadEntry resets lineIndex, textY and phase for the new entry.
                    loadEntry(pos); // 加载下一条目的内容
                    return;
                }

                // ---- 不是最后一行，开始文字上移动画 ----
                phase = 1;
                return;
        }
    }

    /**
     * 软键处理
     *
     * 键码 -7：清除按键状态后立即结束对话，
     * 屏幕切换逻辑与 paint() 中读完本段时基本相同。
     *
     * @param keyCode 软键键码
     */
    public final void handleSoftkey(int keyCode) {
        switch (keyCode) {
            case -7:
                GameCanvas.keyCode = GameCanvas.NO_KEY; // 清除按键状态

                // 由 start() 开启的对话：直接结束
                if (modal) {
                    GameScreen.requestScreen(12, false);
                    TextRenderer.pendingCode = 65535;
                    GameScreen.textRenderer.flush();
                    GameCanvas.refresh();
                    return;
                }

                // ---- 第一段对话 → 切换到 13 号屏幕 ----
                if (entry == 0) {
                    TextRenderer.state = 0;
                    GameScreen.setScreen(13);
                    screen.updateScreen(); // 应用屏幕切换
                    GameScreen.textRenderer.menu.open(1);
                }
                // ---- 非第一段 → 状态处于 (0, 65535) 之间时结束 ----
                else if (TextRenderer.state > 0 && TextRenderer.state < 65535) {
                    GameScreen.requestScreen(12, false);
                    TextRenderer.state = 65535;
                    GameScreen.textRenderer.flush();
                    GameCanvas.refresh();
                }

                if (TextRenderer.state == 0) {
                    GameScreen.textRenderer.showPanel(0, true);

                    // As in paint(), the prologue (entry 0) ends on screen 13.
                    if (entry == 0) {
                        return;
                    }
                    if (entry == 1) {
                        TextRenderer.state = 65535;
                        GameScreen.textRenderer.flush();
                        GameCanvas.refresh();
                    }

                    GameScreen.requestScreen(12, false);
                }
                else {
                    GameScreen.requestScreen(12, false);
                }
                return;
        }
    }

    /**
     * 判断当前段落是否已全部显示完毕
     *
     * 判断依据：
     *   - pos >= entryEnd 表示当前段落的最后一条对话已显示完毕
     *
     * @return true 表示本段落对话已显示完毕
     */
    private boolean isFinished() {
        // entryEnd is the next split marker, or items.size for the last segment, so the marker
        // itself is never shown.
        if (pos >= entryEnd) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 开始显示指定段落，读完后直接结束对话（modal = true）
     *
     * @param index 段落编号
     * @param flag  未使用
     */
    public final void start(int index, boolean flag) {
        this.modal = true;
        this.entry = index; // 保存段落编号
        // index must be below count, because segments[index + 1] is read.
        this.entryStart = this.segments[this.entry]; // 获取段落起始索引
        this.entryEnd = this.segments[this.entry + 1]; // 获取段落结束索引
        // An empty segment (two splits in a row) gives entryStart == entryEnd; loadEntry still
        // runs, but isFinished() is true at once.
        if (this.entryStart != 0) {
            this.entryStart++; // 跳过 split 标记（第一段起点 0 不跳过）
        }
        this.loadEntry(this.entryStart); // 加载段落内容
    }

    /**
     * 开始显示指定段落（modal = false）
     *
     * @param index 段落编号
     */
    public final void select(int index) {
        this.modal = false;
        this.entry = index; // 保存段落编号
        this.entryStart = this.segments[this.entry]; // 获取段落起始索引
        this.entryEnd = this.segments[this.entry + 1]; // 获取段落结束索引
        if (this.entryStart != 0) {
            this.entryStart++; // 跳过 split 标记（第一段起点 0 不跳过）
        }

        this.loadEntry(this.entryStart); // 加载段落内容
    }

    /**
     * 加载 items 中指定索引的条目：
     * 解析 "@[L/R]头像ID@" 前缀设置头像，其余文本用于显示并计算换行。
     *
     * @param index 条目在 items 中的索引
     */
    private void loadEntry(int index) {
        this.pos = index; // 当前显示位置
        this.lineIndex = 0; // 重置行索引，从第一行开始

        // 从 item 中获取完整原文
        String raw = items.get(this.pos);

        // For example, "@L12@Hello" gives at = 1 and next = 3, head id "12", a left head, and text
        // "Hello"; anything before the first '@' is dropped. An entry with a single '@' has no
        // head prefix: it is shown whole and the heads stay as they were.
        int at = raw.indexOf("@"); // 查找 "@" 位置（分隔头像和文本）
        int head = 0;
        prefix:
        if (at >= 0) {
            at++;
            int next = raw.substring(at).indexOf("@");

            if (next < 0) {
                System.out.println("格式错误：" + raw);
                break prefix;
            }

            String headId = raw.substring(at + 1, at + next);
            System.out.println(headId);
            boolean isLeft = raw.substring(at, at + 1).startsWith("L");
            try {
                // A non-numeric id becomes -1, which clears both heads.
                head = Integer.parseInt(headId);
            } catch (Exception e) {
                head = -1;
            }

            if (head == -1) {
                this.rightHead = this.leftHead = -1;
            } else if (isLeft) {
                this.leftHead = head;
                this.rightHead = -1;
            } else {
                this.leftHead = -1;
                this.rightHead = head;
            }

            raw = raw.substring(at + next + 1);
            System.out.println("leftHead: " + this.leftHead + "rightHead:" + this.rightHead + " >> ");
        }

        // ---- 计算文本换行 ----
        this.text = raw;
        // lineWidths[0] is the line count that paint() and handleKey() rely on.
        this.lineWidths = ItemList.wrap(raw, 195, 8);

        this.scroll = 0; // 滚动偏移归零
        this.textY = 270; // 文字起始 Y 坐标
        // Phase 100 starts the fade, and key input stays blocked until it returns to 0.
        this.phase = 100; // 进入颜色淡入阶段
    }
}
