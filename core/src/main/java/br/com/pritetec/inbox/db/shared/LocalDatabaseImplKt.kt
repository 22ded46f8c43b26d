/*
 * Reaches the schema and a driver-backed LocalDatabase through LocalDatabase::class, so callers
 * never name LocalDatabaseImpl; each newInstance call builds a fresh instance.
 */
@file:JvmName("LocalDatabaseImplKt")

package br.com.pritetec.inbox.db.shared

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import br.com.pritetec.inbox.db.LocalDatabase

import kotlin.reflect.KClass

public val KClass<LocalDatabase>.Schema: SqlSchema<QueryResult.Value<Unit>>
  get() = LocalDatabaseImpl.Schema

public fun KClass<LocalDatabase>.newInstance(driver: SqlDriver): LocalDatabase =
    LocalDatabaseImpl(driver)
