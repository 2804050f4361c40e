/*
 * Splits a member list into zero-based pages of four and keeps page indexes in range: 9 members
 * give 3 pages, and page 5 becomes page 2, which shows only member 8. An empty list still has one
 * page.
 */
package fr.renrenix.rp.client.screen;

import java.util.List;

final class GuildMemberPagination {
    static final int PAGE_SIZE = 4;

    private GuildMemberPagination() {}

    static int pageCount(int memberCount) {
        return memberCount <= 0 ? 1 : ((memberCount - 1) / PAGE_SIZE) + 1;
    }

    static int clamp(int page, int memberCount) {
        return Math.max(0, Math.min(page, pageCount(memberCount) - 1));
    }

    static <T> List<T> visible(List<T> members, int page) {
        int safePage = clamp(page, members.size());
        int start = safePage * PAGE_SIZE;
        return members.subList(start, Math.min(members.size(), start + PAGE_SIZE));
    }
}
