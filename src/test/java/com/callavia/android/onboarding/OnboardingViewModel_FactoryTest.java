/*
 * Checks that each get on OnboardingViewModel_Factory builds a new OnboardingViewModel and asks
 * both providers for a new object, instead of reusing what the first get received.
 */
package com.callavia.android.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.callavia.android.config.repository.NotificationRepository;
import com.callavia.android.utilities.ContextUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnboardingViewModel_FactoryTest {

    @Test
    public void eachGetAsksBothProvidersAgainAndBuildsANewViewModel() {
        List<ContextUtil> contextUtils = new ArrayList<>();
        List<NotificationRepository> repositories = new ArrayList<>();
        // Each provider adds the object it makes to its list before returning it, so a list's size
        // counts that provider's calls, and index 1 is what the second get must have been given.
        OnboardingViewModel_Factory factory = OnboardingViewModel_Factory.create(
                () -> { contextUtils.add(new ContextUtil()); return contextUtils.get(contextUtils.size() - 1); },
                () -> { repositories.add(new NotificationRepository()); return repositories.get(repositories.size() - 1); });

        OnboardingViewModel first = factory.get();
        OnboardingViewModel second = factory.get();

        assertNotSame(first, second);
        assertEquals(2, contextUtils.size());
        assertEquals(2, repositories.size());
        assertSame(contextUtils.get(1), second.contextUtil);
        assertSame(repositories.get(1), second.notificationRepository);
    }
}
