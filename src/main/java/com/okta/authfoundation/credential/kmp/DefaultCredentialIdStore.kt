package com.okta.authfoundation.credential.kmp

import java.io.File

/**
 * Keeps the id of the default credential.
 */
public interface DefaultCredentialIdStore {
    public suspend fun getDefaultCredentialId(): Result<String?>

    public suspend fun setDefaultCredentialId(id: String): Result<Unit>

    public suspend fun clearDefaultCredentialId(): Result<Unit>
}

/**
 * Keeps the default id as the only text of [file]; no file means no default.
 */
public class FileDefaultCredentialIdStore(private val file: File) : DefaultCredentialIdStore {
    override suspend fun getDefaultCredentialId(): Result<String?> = runCatching {
        synchronized(this) { if (file.exists()) file.readText().ifEmpty { null } else null }
    }

    override suspend fun setDefaultCredentialId(id: String): Result<Unit> = runCatching {
        synchronized(this) { file.writeText(id) }
    }

    override suspend fun clearDefaultCredentialId(): Result<Unit> = runCatching {
        synchronized(this) { if (file.exists() && !file.delete()) error("Cannot delete $file") }
    }
}
