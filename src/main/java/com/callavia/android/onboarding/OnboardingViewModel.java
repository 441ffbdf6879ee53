package com.callavia.android.onboarding;

import com.callavia.android.config.repository.NotificationRepository;
import com.callavia.android.utilities.ContextUtil;

/** The onboarding screen's view model; it keeps the dependencies it is built with. */
public class OnboardingViewModel {
    final ContextUtil contextUtil;
    final NotificationRepository notificationRepository;

    public OnboardingViewModel(ContextUtil contextUtil, NotificationRepository notificationRepository) {
        this.contextUtil = contextUtil;
        this.notificationRepository = notificationRepository;
    }
}
