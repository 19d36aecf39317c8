/*
 * Names the notification identifiers used inside the SDK. Each constant implements
 * IAdobeNotificationID, so it can be passed as the id of an AdobeNotification. The constants carry
 * no fields or behavior; only their identity is used.
 */
package com.adobe.creativesdk.foundation.internal.notification;

/*
 * Internal notifications.
 * */
public enum AdobeInternalNotificationID implements IAdobeNotificationID {

    /**
     * Enum constants are singletons, so they can be compared with ==. ordinal() follows
     * declaration order, so inserting or reordering constants shifts the ordinal of every constant
     * after that point. Renaming a constant changes name() and what valueOf accepts.
     */
    AdobeAuthLoginNotification,
    AdobeAuthLoginTimeoutNotification,
    AdobeAuthLoginFinishActivityNotification,
    AdobeAuthLoginExternalNotification,
    AdobeAuthLogoutNotification,
    AdobeAuthContiuableEventNotification,

    AdobeStorageSelectedAssetAssetCountChangeNotification,
    AdobeStorageSelectedAssetMultiselectModeDidChangeNotification,
    CCContainerViewControllerEndRefreshNotification,
    AdobeStorageDataSourceDidLoadNewPageNotification,

    AdobeNetworkStatusChangeNotification,

    AdobeStorageLocalAssetUploadSessionStarted,
    AdobeStorageLocalAssetUploadStatusChange,
    AdobeStorageLocalAssetUploadSessionHandleUICancelAction,
    AdobeStorageLocalAssetUploadSessionCancelled,
    AdobeStorageLocalAssetUploadSessionCompleted,

    AdobeStorageServiceDisconnectedNotification,

    AdobePhotoCollectionsDataSourceDidLoadNewPageNotification,
    AdobePhotoAssetsDataSourceDidLoadNewPageNotification,

    AdobeAssetViewNavigateToCollectionNotification,
    AdobeCCFilesForceRefreshAssetsList,

    AdobeCCFilesUploadSessionStarted,
    AdobeCCFilesUploadSessionCancelled,
    AdobeCCFilesUploadSessionComplete,
    AdobeCCFilesUploadSessionStorageFull,

    AdobeLibraryOneUpControllerInitialized,

    AdobeMobilePackageOneUpControllerInitialized,
    AdobeAppOrientationConfigurationChanged,

    AdobeAssetEditProgressChanged,

    AdobeAssetHideMenu,
    AdobeAssetShowMenu,

    AdobeDataSourceReady,

    AdobeUxTabDataSourceChanged,

    AdobeUploadSessionsActive,
    AdobeNoUploadSessions,

    AdobeCCFilesDownloadSessionStarted,
    AdobeCCFilesDownloadSessionCancelled,
    AdobeCCFilesDownloadSessionComplete,
    AdobeCCFilesDownloadSessionStorageFull,

    //collaboration
    AdobeCCFilesRefreshNotificationCount,
    AdobeCCFilesNotificationRefreshInvitation,
    AdobeCCFilesNotificationRefreshActivity,
    AdobeCCFilesNotificationRefreshCommentCount,
    AdobeCCFilesNotificationRefreshComment,
    AdobeCCFilesCollaborationChangeTitleToCollaborator,
    AdobeCCFilesCollaborationChangeTitleToTargetAsset,

    AdobeCloudManagerCloudsUpdatedNotification,
    AdobeCloudManagerDefaultCloudUpdatedNotification,

    AdobeEntitlementServiceDisconnectedNotification,
    AdobeImageServiceDisconnectedNotification,
    AdobePhotoServiceDisconnectedNotification,
    AdobeNotificationServiceDisconnectedNotification,
    AdobeNotificationManagerSwitchedToPublicCloudNotification,
    AdobeNotificationManagerSwitchedToPrivateCloudNotification,
    AdobeNotificationManagerNotificationSwitchChange,
    AdobeNotificationLibraryRoleChange,
    AdobeNotificationLibraryDeleted,
    AdobeNotificationContinualActivityClosed,
    AdobeCommunityServiceDisconnectionNotification,

    AdobePayWallDataNotification,

    AdobeTokenLeakPreventionServiceDisconnectedNotification,

    AdobeUMENotification,

    /**
     * The enum has no body after its constants, so no semicolon is needed here; adding fields or
     * methods would require one after this last constant.
     */
    AdobeAccountDeletionNotification
}
