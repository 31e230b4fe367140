/*
 * Tests a business owner's path through the app: registering a business with a plan, filling the
 * form from saved data, managing a subscription, and the refusals for missing login, missing name
 * or someone else's business. Each test starts the activity with Apoio.inicio and signs in through
 * the sync client with a fresh account. The formulario helper opens the Huambo page and then the
 * registration form, and enviar waits until that page is back. Some assertions check the UI and
 * others read the server directly through a.sync, so both sides are compared.
 */
package com.melnomex.caminheiro

import android.location.Location
import android.location.LocationManager
import android.widget.EditText
import android.widget.Spinner
import com.melnomex.caminheiro.Apoio.escrever
import com.melnomex.caminheiro.Apoio.esperar
import com.melnomex.caminheiro.Apoio.textos
import com.melnomex.caminheiro.Apoio.tocar
import com.melnomex.caminheiro.Apoio.vistas
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NegociosTest {

    /**
     * The nanoTime suffix makes each email unique, so repeated sign-ups against the same server
     * state don't clash; first!! assumes the sign-up returned a session, which is then handed to
     * banco.entrar.
     */
    private fun entrar(a: MainActivity, nome: String) = a.sync.cadastrar(JSONObject().put("nome", nome)
        .put("email", "$nome-${System.nanoTime()}@teste.ao").put("senha", "segredo1")).first!!.also { a.banco.entrar(it) }

    /** Da ficha do Huambo ao formulário. */
    private fun formulario(a: MainActivity) {
        a.telaProvincia("huambo")
        tocar(a, "Registar o meu negócio")
        esperar(a, "Preencher com os meus dados")
    }

    /**
     * Reads the first EditText whose hint equals dica and throws if no field has that hint.
     */
    private fun campo(a: MainActivity, dica: String) =
        vistas(a.window.decorView).filterIsInstance<EditText>().first { it.hint == dica }.text.toString()

    private fun spinners(a: MainActivity) = vistas(a.window.decorView).filterIsInstance<Spinner>()

    /** Envia e espera pela volta à ficha da província. */
    private fun enviar(a: MainActivity) {
        tocar(a, "Enviar")
        // Both conditions are needed because the button text alone does not show the form has
        // closed; requiring no Spinner on screen confirms the province page is back.
        esperar(a, "Registar o meu negócio") { spinners(a).isEmpty() && textos(a).contains("Registar o meu negócio") }
    }

    @Test fun registaComPlanoEApareceNaFichaENosMeusNegocios() {
        val a = Apoio.inicio()
        entrar(a, "Ana")
        shadowOf(a.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER)
            .apply { latitude = -12.776; longitude = 15.739; time = System.currentTimeMillis() })
        formulario(a)
        // The destructuring relies on the form showing at least three spinners in the order
        // province, type, plan.
        val (prov, tipo, plano) = spinners(a)
        assertEquals("Huambo", prov.selectedItem)
        // The plan list fills after the form appears, so the test waits for its three entries
        // before reading position 1, the monthly plan.
        esperar(a, "planos") { plano.count == 3 }
        assertEquals("Mensal · 5000 Kz / 30 dias", plano.getItemAtPosition(1))
        tipo.setSelection(2)
        plano.setSelection(1)
        escrever(a, "Nome", "Restaurante Planalto")
        escrever(a, "Localidade", "Centro")
        tocar(a, "Usar a minha posição")
        assertTrue(textos(a).any { it.startsWith("Posição: ") })
        enviar(a)
        // The expected count is the built-in Huambo eating places plus the one just registered.
        esperar(a, "Onde comer (${Provincias.lugaresDa("huambo", "comer").size + 1})")
        tocar(a, "Onde comer")
        esperar(a, "Restaurante Planalto")

        // single fails if the name appears zero times or more than once, so this also checks that
        // the business was registered only once.
        val c = a.sync.comercios("huambo")!!.let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } }
            .single { it.getString("nome") == "Restaurante Planalto" }
        assertEquals("comer", c.getString("tipo"))
        assertEquals("Centro", c.getString("localidade"))
        assertEquals(-12.776, c.getDouble("lat"), 1e-6)
        assertEquals(15.739, c.getDouble("lng"), 1e-6)

        tocar(a, "← Voltar")
        tocar(a, "Conta")
        esperar(a, "Plano mensal · aguarda pagamento · renovação ligada")
        assertTrue(textos(a).containsAll(listOf("Os meus negócios", "Restaurante Planalto")))
    }

    @Test fun preencherComOsMeusDadosEncheSoOsCamposVazios() {
        val a = Apoio.inicio()
        entrar(a, "Bento")
        formulario(a)
        tocar(a, "Preencher com os meus dados")
        // A new account has no saved data yet, so filling from it only shows this notice.
        esperar(a, "Ainda não há dados guardados.")
        for ((dica, v) in listOf("Nome" to "Pousada Bento", "Localidade" to "Bairro Académico", "Telefone" to "923000111",
                "Site" to "bento.ao", "Horário" to "8h-18h")) escrever(a, dica, v)
        enviar(a)

        formulario(a)
        escrever(a, "Telefone", "924999999")
        tocar(a, "Preencher com os meus dados")
        // Nome stays empty and Telefone keeps the value typed in this session, while the other
        // three come from the first submission. This shows that only empty fields are filled.
        assertEquals(listOf("", "Bairro Académico", "924999999", "bento.ao", "8h-18h"),
            listOf("Nome", "Localidade", "Telefone", "Site", "Horário").map { campo(a, it) })
    }

    @Test fun meusNegociosAssinarDesligarRenovacaoECancelar() {
        val a = Apoio.inicio()
        entrar(a, "Eva")
        // Registers straight through the sync client, without the form, so the account page should
        // list the business with no plan.
        a.sync.cadastrarComercio(JSONObject().put("provincia", "benguela").put("tipo", "ficar").put("nome", "Hotel Eva"))
        tocar(a, "Conta")
        esperar(a, "Hotel Eva")
        assertTrue(textos(a).contains("Sem plano"))
        tocar(a, "Assinar")
        esperar(a, "Anual · 50000 Kz / 365 dias")
        tocar(a, "Anual")
        esperar(a, "Plano anual · aguarda pagamento · renovação ligada")
        assertTrue(textos(a).contains("Assinatura: aguarda pagamento"))
        tocar(a, "Renovação automática")
        esperar(a, "Plano anual · aguarda pagamento · renovação desligada")
        assertTrue(textos(a).contains("Renovação desligada."))
        tocar(a, "Cancelar")
        esperar(a, "Assinatura cancelada.")
        assertTrue(textos(a).contains("Sem plano"))
    }

    @Test fun semContaOuSemNomeORegistoERecusadoEAssinarSoOsProprios() {
        val a = Apoio.inicio()
        formulario(a)
        escrever(a, "Nome", "Sem Conta")
        tocar(a, "Enviar")
        // Submitting without signing in is refused with the missing-session message.
        esperar(a, "É preciso entrar na conta (falta o token de sessão)")
        tocar(a, "Preencher com os meus dados")
        esperar(a, "Entre na sua conta para usar os seus dados.")

        entrar(a, "Carla")
        formulario(a)
        tocar(a, "Enviar")
        // When signed in but with an empty name, the form is still refused.
        esperar(a, "O nome é obrigatório")

        val id = a.sync.cadastrarComercio(JSONObject().put("provincia", "huambo").put("tipo", "loja").put("nome", "Loja da Carla")).first!!
        entrar(a, "Dino")
        // The business belongs to Carla, so subscribing while signed in as Dino must fail with
        // this message.
        assertEquals("Este negócio não é da sua conta", a.sync.assinar(id, "mensal").second)
    }
}
