/*
 * Keeps the app's local SQLite store: a single logged-in profile row, check-ins with a sync flag,
 * saved routes, pinned places and a key/value config table. Inserts use IGNORE for check-ins and
 * routes, so a repeat returns -1 and changes nothing, and REPLACE for pinned places and config, so
 * a repeat overwrites the row. Every list query walks its cursor with generateSequence until
 * moveToNext fails and builds the list inside use, before the cursor closes. entrar clears the
 * account's check-ins, routes and notebook config whenever the profile id changes.
 */
package com.melnomex.caminheiro

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.Instant
import java.util.UUID

// Banco local (SQLite). Check-ins também ficam em fila offline: têm flag "sincronizado",
// e no mesmo aparelho a conta + o caderno não se misturam pra quem for trocar.
class Banco(ctx: Context) : SQLiteOpenHelper(ctx, "caminheiro.db", null, 5) {

    /**
     * Builds the version 5 schema. UNIQUE(tipo, alvo) is what makes a second check-in on the same
     * target be ignored.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE perfil (id TEXT PRIMARY KEY, numero INTEGER, nome TEXT, email TEXT, token TEXT)")
        criarFixados(db)
        db.execSQL("""CREATE TABLE checkins (uuid TEXT PRIMARY KEY, tipo TEXT, alvo TEXT, lat REAL, lng REAL,
            feito_em TEXT, sincronizado INTEGER DEFAULT 0, teste INTEGER DEFAULT 0, UNIQUE(tipo, alvo))""")
        db.execSQL("CREATE TABLE rotas_salvas (caminho TEXT, origem TEXT, criado_em TEXT, sincronizado INTEGER DEFAULT 0, PRIMARY KEY(caminho, origem))")
        db.execSQL("CREATE TABLE config (chave TEXT PRIMARY KEY, valor TEXT)")
    }

    private fun criarFixados(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS fixados (id TEXT PRIMARY KEY, nome TEXT, tipo TEXT, provincia TEXT, lat REAL, lng REAL, criado_em TEXT)")
    }

    /**
     * Only an upgrade from version 4 keeps data: it adds the token column and creates fixados. Any
     * other old version drops all five tables and rebuilds them, so unsynced check-ins and routes
     * are gone.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion == 4) { // migração: preserva check-ins e rotas do aparelho
            db.execSQL("ALTER TABLE perfil ADD COLUMN token TEXT")
            criarFixados(db)
            return
        }
        for (t in listOf("perfil", "checkins", "rotas_salvas", "config", "fixados")) db.execSQL("DROP TABLE IF EXISTS $t")
        onCreate(db)
    }

    // --- perfil local (conta logada) ---
    fun perfil(): Perfil? = readableDatabase.rawQuery("SELECT id,numero,nome,email,token FROM perfil LIMIT 1", null).use {
        if (it.moveToFirst()) Perfil(it.getString(0), it.getInt(1), it.getString(2), it.getString(3), it.getString(4)) else null
    }
    fun entrar(p: Perfil) {
        val db = writableDatabase
        // The current profile is read before the delete below, so the comparison is against the
        // previous account. With no stored profile, atual?.id is null and differs from any id, so
        // a login after sair also wipes check-ins, routes and notebook config, even for the same
        // person.
        val atual = perfil()
        // Troca de pessoa no mesmo aparelho: o caderno da conta anterior não pode andar junto.
        if (atual?.id != p.id) {
            db.delete("checkins", null, null)
            db.delete("rotas_salvas", null, null)
            setConfig("livro_conta", "[]")
            setConfig("livro_pendentes", "[]")
        }
        // The old profile row is replaced even when the id matches, which refreshes nome, email
        // and token.
        db.delete("perfil", null, null)
        db.insert("perfil", null, ContentValues().apply {
            put("id", p.id); put("numero", p.numero); put("nome", p.nome); put("email", p.email); put("token", p.token)
        })
    }
    fun sair() = writableDatabase.delete("perfil", null, null)

    // --- check-ins ---
    // Um check-in por par (tipo, alvo).
    fun registrarCheckin(tipo: String, alvo: String, lat: Double?, lng: Double?, teste: Boolean): Boolean {
        val cv = ContentValues().apply {
            put("uuid", UUID.randomUUID().toString()); put("tipo", tipo); put("alvo", alvo)
            if (lat != null) put("lat", lat); if (lng != null) put("lng", lng)
            put("feito_em", Instant.now().toString()); put("teste", if (teste) 1 else 0)
        }
        // CONFLICT_IGNORE devolve -1 quando já existe; insere em outro caso.
        return writableDatabase.insertWithOnConflict("checkins", null, cv, SQLiteDatabase.CONFLICT_IGNORE) != -1L
    }
    // Importa um check-in já marcado como sincronizado.
    fun importarCheckin(uuid: String, tipo: String, alvo: String, feitoEm: String, teste: Boolean): Long =
        writableDatabase.insertWithOnConflict("checkins", null, ContentValues().apply {
            put("uuid", uuid); put("tipo", tipo); put("alvo", alvo); put("feito_em", feitoEm)
            put("sincronizado", 1); put("teste", if (teste) 1 else 0)
        }, SQLiteDatabase.CONFLICT_IGNORE)
    /**
     * Sorted by the feito_em text. Local rows hold Instant.toString values, while imported rows
     * hold whatever feitoEm was given.
     */
    fun checkins(): List<Checkin> = readableDatabase
        .rawQuery("SELECT uuid,tipo,alvo,lat,lng,feito_em,sincronizado,teste FROM checkins ORDER BY feito_em", null).use {
            generateSequence { if (it.moveToNext()) Checkin(it.getString(0), it.getString(1), it.getString(2), if (it.isNull(3)) null else it.getDouble(3),
                if (it.isNull(4)) null else it.getDouble(4), it.getString(5), it.getInt(6) == 1, it.getInt(7) == 1) else null }.toList()
        }
    /**
     * Loads every check-in and filters in memory. Because (tipo, alvo) is unique, each alvo maps
     * to exactly one check-in.
     */
    fun carimbos(tipo: String): Map<String, Checkin> = checkins().filter { it.tipo == tipo }.associateBy { it.alvo }
    /**
     * Has no effect when the uuid is absent.
     */
    fun marcarSincronizado(uuid: String) = writableDatabase.execSQL("UPDATE checkins SET sincronizado=1 WHERE uuid=?", arrayOf(uuid))
    fun removerCheckin(uuid: String) = writableDatabase.delete("checkins", "uuid=?", arrayOf(uuid))

    // --- rotas salvas ---
    fun salvarRota(caminho: String, origem: String): Boolean = writableDatabase.insertWithOnConflict("rotas_salvas", null,
        ContentValues().apply { put("caminho", caminho); put("origem", origem); put("criado_em", Instant.now().toString()) },
        SQLiteDatabase.CONFLICT_IGNORE) != -1L
    fun rotasSalvas(): List<RotaSalva> = readableDatabase
        .rawQuery("SELECT caminho,origem,criado_em,sincronizado FROM rotas_salvas ORDER BY criado_em", null).use {
            generateSequence { if (it.moveToNext()) RotaSalva(it.getString(0), it.getString(1), it.getString(2), it.getInt(3) == 1) else null }.toList()
        }
    /**
     * Marks every saved route as synced, with no filter.
     */
    fun marcarRotasSincronizadas() { writableDatabase.execSQL("UPDATE rotas_salvas SET sincronizado=1") }

    // --- fixados ---
    fun fixar(l: Fixado): Long = writableDatabase.insertWithOnConflict("fixados", null, ContentValues().apply {
        put("id", l.id); put("nome", l.nome); put("tipo", l.tipo); put("provincia", l.provincia)
        l.lat?.let { put("lat", it) }; l.lng?.let { put("lng", it) }
        put("criado_em", Instant.now().toString())
    }, SQLiteDatabase.CONFLICT_REPLACE)
    fun desafixar(id: String) = writableDatabase.delete("fixados", "id=?", arrayOf(id))
    fun fixados(): List<Fixado> = readableDatabase
        .rawQuery("SELECT id,nome,tipo,provincia,lat,lng FROM fixados ORDER BY criado_em DESC", null).use {
            generateSequence { if (it.moveToNext()) Fixado(it.getString(0), it.getString(1), it.getString(2),
                it.getString(3), if (it.isNull(4)) null else it.getDouble(4), if (it.isNull(5)) null else it.getDouble(5)) else null }.toList()
        }
    /**
     * True when any row has this id.
     */
    fun estaFixado(id: String): Boolean = readableDatabase
        .rawQuery("SELECT 1 FROM fixados WHERE id=?", arrayOf(id)).use { it.moveToFirst() }

    // --- configurações simples ---
    fun config(chave: String, padrao: String): String = readableDatabase
        .rawQuery("SELECT valor FROM config WHERE chave=?", arrayOf(chave)).use {
            if (it.moveToFirst()) it.getString(0) else padrao
        }
    /**
     * Replaces the value of an existing key, so the last write wins.
     */
    fun setConfig(chave: String, valor: String) = writableDatabase.insertWithOnConflict("config", null,
        ContentValues().apply { put("chave", chave); put("valor", valor) }, SQLiteDatabase.CONFLICT_REPLACE)

}
