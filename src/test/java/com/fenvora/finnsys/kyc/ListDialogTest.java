package com.fenvora.finnsys.kyc;

import com.fenvora.finnsys.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ListDialogTest extends KycRun {
    /** The Learn tab's filter is a pick list: Done needs a choice, and the choice filters the posts. */
    @Test
    public void aPickListFiltersThePosts() throws Exception {
        loginAarav();
        clickText("Learn");
        assertTrue(shown().contains("Why SIPs work in volatile markets"));
        click(R.id.imgFilter);
        assertTrue(dialogText().contains("Filter\nPlease select from below options to filter the list\nArticle\nNews\nTips\nAnnouncement"));
        tapInDialog("DONE");
        assertEquals("Please select an option.", toast());
        tapInDialog("Tips");
        tapInDialog("DONE");
        assertFalse(dialog().isShowing());
        assertEquals("3", lastCall("newsandarticles").get("post_type_id"));
        assertTrue(shown().contains("Build an emergency fund first"));
        assertFalse(shown().contains("Why SIPs work in volatile markets"));
    }
}
