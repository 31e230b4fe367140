/*
 * Looks up app texts by key in the language held in atual and fills in optional format arguments.
 * Each key maps to a row of translations whose positions follow the insertion order of NOMES, so
 * NOMES and every row of dic must stay aligned. Adding a language means adding its code to NOMES
 * and one entry, at the same position, to every row. t reads atual on each call, so changing atual
 * affects all later lookups.
 */
package com.melnomex.caminheiro

// Textos do app em cada idioma; a posição na lista segue a ordem das chaves de NOMES.
object Idioma {
    /**
     * Language code read by t. A code absent from NOMES is not rejected here; it makes t fall back
     * to the first column, Portuguese.
     */
    var atual = "pt"

    /**
     * linkedMapOf keeps insertion order, and that order is the column index into each dic row, so
     * reordering entries here swaps the languages returned.
     */
    val NOMES = linkedMapOf("pt" to "Português", "en" to "English", "fr" to "Français", "es" to "Español")

    /**
     * For example, t("baixando", "Brasil", 40) with atual = "pt" gives "Baixando os dados de
     * Brasil… 40%".
     */
    fun t(chave: String, vararg args: Any): String {
        // An unknown key is returned as is, so a missing translation shows the key instead of
        // failing.
        val linha = dic[chave] ?: return chave
        // indexOf gives -1 for a code not in NOMES, and clamping to 0 falls back to Portuguese.
        // For atual = "fr" the index is 2, so "pronto" gives "Prêt !".
        val i = NOMES.keys.indexOf(atual).coerceAtLeast(0)
        // Every row must hold one entry per NOMES key, in the same order, or this reads the wrong
        // language or throws.
        val s = linha[i]
        // Without args the text is returned unformatted, so placeholders and %% stay literal.
        // "baixando" needs a string and an integer, or format throws.
        return if (args.isEmpty()) s else String.format(s, *args)
    }

    /**
     * Rows that repeat one string in every column still need all four entries.
     */
    private val dic: Map<String, List<String>> = mapOf(
        "abrindo" to listOf("Abrindo o passaporte…", "Opening the passport…", "Ouverture du passeport…", "Abriendo el pasaporte…"),
        "conferindo" to listOf("Conferindo atualizações…", "Checking for updates…", "Recherche de mises à jour…", "Buscando actualizaciones…"),
        "baixando" to listOf("Baixando os dados de %s… %d%%", "Downloading %s data… %d%%", "Téléchargement des données : %s… %d%%", "Descargando datos de %s… %d%%"),
        "organizando" to listOf("Organizando lugares e mapas…", "Organizing places and maps…", "Organisation des lieux et cartes…", "Organizando lugares y mapas…"),
        "pronto" to listOf("Pronto!", "Ready!", "Prêt !", "¡Listo!"),
        "patrocinio" to listOf("PATROCÍNIO", "SPONSORSHIP", "PARRAINAGE", "PATROCINIO"),
        "seja_patrocinador" to listOf("Seja um patrocinador", "Become a sponsor", "Devenez sponsor", "Sea patrocinador"),
        "passaporte_palavras" to listOf("PASSAPORTE · PASSPORT · PASSEPORT · PASAPORTE", "PASSAPORTE · PASSPORT · PASSEPORT · PASAPORTE", "PASSAPORTE · PASSPORT · PASSEPORT · PASAPORTE", "PASSAPORTE · PASSPORT · PASSEPORT · PASAPORTE"),
        "lema" to listOf("O mundo cabe num passaporte", "The world fits in one passport", "Le monde tient dans un passeport", "El mundo cabe en un pasaporte"),
        "escolha_idioma" to listOf("Escolha o idioma", "Choose your language", "Choisissez la langue", "Elija el idioma"),
        "continuar" to listOf("Continuar", "Continue", "Continuer", "Continuar"),
        "escolha_pais" to listOf("Escolha o seu passaporte", "Choose your passport", "Choisissez votre passeport", "Elija su pasaporte"),
        "escolha_pais_txt" to listOf("Cada país tem os seus lugares, carimbos e caminhos. Você pode trocar depois.", "Each country has its own places, stamps and routes. You can change it later.", "Chaque pays a ses lieux, tampons et itinéraires. Vous pourrez changer plus tard.", "Cada país tiene sus lugares, sellos y rutas. Puede cambiarlo después."),
        "em_breve" to listOf("em breve", "coming soon", "bientôt", "próximamente"),
        "sem_conexao" to listOf("Sem conexão com o servidor. Verifique a internet e tente de novo.", "No connection to the server. Check the internet and try again.", "Pas de connexion au serveur. Vérifiez internet et réessayez.", "Sin conexión con el servidor. Revise internet e inténtelo de nuevo."),
        "tentar" to listOf("Tentar de novo", "Try again", "Réessayer", "Reintentar"),
        "conta_titulo" to listOf("Crie a sua conta", "Create your account", "Créez votre compte", "Cree su cuenta"),
        "conta_txt" to listOf("Com a conta, os seus carimbos ficam guardados e você pode comentar e compartilhar o que viveu em cada lugar.", "With an account your stamps are saved and you can comment and share what you lived in each place.", "Avec un compte, vos tampons sont sauvegardés et vous pouvez commenter et partager vos expériences.", "Con una cuenta sus sellos quedan guardados y puede comentar y compartir lo que vivió en cada lugar."),
        "criar_conta" to listOf("Criar conta", "Create account", "Créer un compte", "Crear cuenta"),
        "ja_tenho" to listOf("Já tenho conta", "I have an account", "J'ai déjà un compte", "Ya tengo cuenta"),
        "agora_nao" to listOf("Agora não", "Not now", "Pas maintenant", "Ahora no"),
        "patro_titulo" to listOf("Seja um patrocinador", "Become a sponsor", "Devenez sponsor", "Sea patrocinador"),
        "patro_txt" to listOf("A sua marca na abertura do passaporte, vista por cada viajante que abre o app. Deixe o seu contacto e falamos consigo.", "Your brand on the passport's opening screen, seen by every traveller who opens the app. Leave your contact and we will reach you.", "Votre marque sur l'écran d'ouverture du passeport, vue par chaque voyageur. Laissez votre contact et nous vous recontacterons.", "Su marca en la apertura del pasaporte, vista por cada viajero que abre la app. Deje su contacto y le llamaremos."),
        "enviar" to listOf("Enviar", "Send", "Envoyer", "Enviar"),
        "enviado" to listOf("Recebido! Vamos entrar em contacto.", "Received! We will be in touch.", "Reçu ! Nous vous contacterons.", "¡Recibido! Le contactaremos."),
        "nome" to listOf("Nome", "Name", "Nom", "Nombre"),
        "empresa" to listOf("Empresa", "Company", "Entreprise", "Empresa"),
        "contato" to listOf("Telefone ou e-mail", "Phone or e-mail", "Téléphone ou e-mail", "Teléfono o e-mail"),
        "mensagem" to listOf("Mensagem", "Message", "Message", "Mensaje")
    )
}
