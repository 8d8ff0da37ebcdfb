package NorvaNo;

/**
 * Names of the provider options a connection carries besides its connection properties. The
 * values live in a {@link ProviderDefaults} bag; {@link ConnectorFactory#defaultProperties} holds
 * the ones this provider sets.
 */
public enum ProviderOption {
    /**
     * These are the keys of ProviderDefaults; a renamed constant is a different option to every
     * reader and setter.
     */
    AllowEvaluateCriteria,
    AllowMultipleSchemas,
    CaseSensitive,
    CreateSchemaProcedures,
    CultureName,
    CustomizedSysTableColumns,
    CustomizedSysTables,
    DisableEngineOptimization,
    EnableScriptManagerValidation,
    ExpandAsteriskColumn,
    FlexibleSchema,
    KeyProperties,
    NormalizationOptions,
    QueryEvaluation,
    QueryFullMetadata,
    QueryPassthroughAlternativeName,
    ReplicationSkipGetDeleted,
    RequiresInputArgs,
    RSBKnownOperations,
    SupportNoTableQuery,
    SupportsMultipleCatalogs,
    SupportsMultipleSchemas,
    SupportsOnlyCatalogOrSchema,
    TestConnectionOp,
    UseConnectionPooling,
    UseICoreConnectionInProvider,
    UseInputCatAndScheInProcedures,
    UseOAuth,
    XAuthProperties
}
