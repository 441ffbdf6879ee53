/*
 * Builds OnboardingViewModel instances for Dagger's generated wiring, holding one Provider per
 * constructor dependency. Each get() asks both providers for a value and passes them to
 * newInstance, which calls the constructor directly. create wraps two providers in a new factory,
 * and newInstance lets code that already holds both dependencies skip the providers.
 */
package com.callavia.android.onboarding;

import com.callavia.android.config.repository.NotificationRepository;
import com.callavia.android.utilities.ContextUtil;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OnboardingViewModel_Factory implements Factory<OnboardingViewModel> {
  private final Provider<ContextUtil> contextUtilProvider;

  private final Provider<NotificationRepository> notificationRepositoryProvider;

  public OnboardingViewModel_Factory(Provider<ContextUtil> contextUtilProvider,
      Provider<NotificationRepository> notificationRepositoryProvider) {
    this.contextUtilProvider = contextUtilProvider;
    this.notificationRepositoryProvider = notificationRepositoryProvider;
  }

  @Override
  public OnboardingViewModel get() {
    // The providers are asked again on every call, so whether the view model gets shared or fresh
    // dependencies depends on how those providers are bound.
    return newInstance(contextUtilProvider.get(), notificationRepositoryProvider.get());
  }

  public static OnboardingViewModel_Factory create(Provider<ContextUtil> contextUtilProvider,
      Provider<NotificationRepository> notificationRepositoryProvider) {
    return new OnboardingViewModel_Factory(contextUtilProvider, notificationRepositoryProvider);
  }

  public static OnboardingViewModel newInstance(ContextUtil contextUtil,
      NotificationRepository notificationRepository) {
    return new OnboardingViewModel(contextUtil, notificationRepository);
  }
}
