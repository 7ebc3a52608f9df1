/*
 * Shows the store sign-in form and, in the same column, the store registration form, switching
 * between them by local state. Login goes through AppViewModel.login, while a coroutine saves or
 * clears the remembered e-mail or phone in SessionStore. Registration goes through
 * AppViewModel.registerStore, and a CEP lookup fills the address fields. A successful registration
 * returns to sign-in with the new e-mail filled in and a notice.
 */
package com.rentatec.loja

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Login
import androidx.compose.material.icons.filled.LocationCity
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Pin
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentatec.loja.data.SessionStore
import com.rentatec.loja.data.model.PublicStoreRegisterRequest
import com.rentatec.loja.ui.AppViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * E-mail or phone and password; the login typed last is remembered unless "Lembrar login" is off,
 * which clears it. "Cadastrar restaurante" opens the new-store form in place.
 */
@Composable
fun LoginScreen(app: AppViewModel, sessionStore: SessionStore) {
    val scope = rememberCoroutineScope()
    val emailOrPhone = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val rememberLogin = remember { mutableStateOf(true) }
    val registering = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }
    // Runs once and takes only the first saved login emitted. It is applied only if the field is
    // still blank, so text typed before the read finishes is kept.
    LaunchedEffect(Unit) {
        val saved = sessionStore.savedLogin.first().emailOrPhone
        if (emailOrPhone.value.isBlank()) emailOrPhone.value = saved
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Image(painterResource(R.drawable.rentatec_logo_clean), contentDescription = null, modifier = Modifier.size(96.dp))
        if (registering.value) {
            // onClose always leaves registration mode. Only a non-null e-mail from a successful
            // registration fills the field, clears the password and shows the notice.
            RegisterStoreForm(app) { email ->
                registering.value = false
                if (email != null) {
                    emailOrPhone.value = email
                    password.value = ""
                    notice.value = "Restaurante criado. Entre com seu e-mail e senha."
                }
            }
        } else {
            Text("Entrar na loja", color = TextMain, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            notice.value?.let { Text(it, color = Green) }
            SmartTextField(emailOrPhone.value, { emailOrPhone.value = it }, "E-mail ou telefone", Icons.Default.Person, keyboardType = KeyboardType.Email)
            SmartTextField(password.value, { password.value = it }, "Senha", Icons.Default.Lock, keyboardType = KeyboardType.Password)
            ToggleRow("Lembrar login", rememberLogin.value) { rememberLogin.value = it }
            val state = app.loginState.value
            state.error?.let { Text(it, color = Danger) }
            // The loading check ignores taps while a login is running. The remember choice is
            // written in its own coroutine, and login starts at once without waiting for that
            // write.
            GreenButton(if (state.loading) "Entrando..." else "Entrar", Icons.Default.Login) {
                if (!state.loading) {
                    scope.launch {
                        if (rememberLogin.value) sessionStore.saveLoginEmailOrPhone(emailOrPhone.value) else clearSavedLogin(sessionStore)
                    }
                    // Only the e-mail or phone is trimmed; the password is sent exactly as typed.
                    app.login(emailOrPhone.value.trim(), password.value)
                }
            }
            // The notice is cleared before registering, so an old success message does not come
            // back after Voltar.
            TextButton(onClick = { notice.value = null; registering.value = true }) {
                Text("Cadastrar restaurante", color = Orange)
            }
        }
    }
}

/**
 * The new-store form. Eight CEP digits fill street, district, city and state from the lookup.
 * onClose gets the new store's e-mail after a successful registration, null on "Voltar".
 */
@Composable
private fun RegisterStoreForm(app: AppViewModel, onClose: (String?) -> Unit) {
    // Every field lives only in this composable's state, so leaving with Voltar or after success
    // discards them all.
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val zip = remember { mutableStateOf("") }
    val city = remember { mutableStateOf("") }
    val uf = remember { mutableStateOf("") }
    val district = remember { mutableStateOf("") }
    val street = remember { mutableStateOf("") }
    val number = remember { mutableStateOf("") }
    val complement = remember { mutableStateOf("") }
    val reference = remember { mutableStateOf("") }
    val cepError = remember { mutableStateOf<String?>(null) }
    val state = app.registerState.value
    // Keyed on state.data. Once a result arrives, the state is cleared before onClose, so opening
    // the form again later does not close it immediately.
    LaunchedEffect(state.data) {
        if (state.data != null) {
            app.clearRegisterState()
            // The e-mail typed in this form, trimmed, is what the sign-in screen receives; the
            // response data itself is not read.
            onClose(email.value.trim())
        }
    }
    Text("Novo restaurante", color = TextMain, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    SmartTextField(name.value, { name.value = it }, "Nome do restaurante", Icons.Default.Store)
    SmartTextField(email.value, { email.value = it }, "E-mail", Icons.Default.Email, keyboardType = KeyboardType.Email)
    SmartTextField(password.value, { password.value = it }, "Senha", Icons.Default.Lock, keyboardType = KeyboardType.Password)
    // Every keystroke stores the raw text, but only digits are counted, so "12345-678" and
    // "12345678" both trigger a lookup.
    SmartTextField(zip.value, { value ->
        zip.value = value
        val digits = value.filter(Char::isDigit)
        // A lookup starts every time the digit count is exactly eight, so each edit that keeps
        // eight digits starts another one. With fewer or more digits nothing is fetched, and the
        // last filled address stays.
        if (digits.length == 8) scope.launch {
            runCatching { app.lookupCep(digits) }
                .onSuccess {
                    // A response with erro true means the CEP was not found. Only the message
                    // changes, and the address fields keep whatever they held.
                    if (it.erro == true) {
                        cepError.value = "CEP nao encontrado"
                    } else {
                        cepError.value = null
                        // A found CEP overwrites street, district, city and state even if they
                        // were typed by hand, and missing parts become empty. Number, complement
                        // and reference are left alone.
                        street.value = it.logradouro.orEmpty()
                        district.value = it.bairro.orEmpty()
                        city.value = it.localidade.orEmpty()
                        uf.value = it.uf.orEmpty()
                    }
                }
                .onFailure { cepError.value = "Nao foi possivel buscar o CEP" }
        }
    }, "CEP", Icons.Default.Pin, keyboardType = KeyboardType.Number)
    cepError.value?.let { Text(it, color = Danger) }
    SmartTextField(street.value, { street.value = it }, "Rua", Icons.Default.Place)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        SmartTextField(number.value, { number.value = it }, "Numero", Icons.Default.Home, Modifier.weight(1f))
        SmartTextField(uf.value, { uf.value = it }, "UF", Icons.Default.Map, Modifier.weight(1f))
    }
    SmartTextField(district.value, { district.value = it }, "Bairro", Icons.Default.Place)
    SmartTextField(city.value, { city.value = it }, "Cidade", Icons.Default.LocationCity)
    SmartTextField(complement.value, { complement.value = it }, "Complemento", Icons.Default.Home)
    SmartTextField(reference.value, { reference.value = it }, "Referencia", Icons.Default.Place)
    state.error?.let { Text(it, color = Danger) }
    Spacer(Modifier.height(4.dp))
    GreenButton(if (state.loading) "Cadastrando..." else "Cadastrar", Icons.Default.Store) {
        if (!state.loading) {
            // Fields are sent as typed, without trimming, including the CEP with any dash. The
            // request is skipped while a registration is loading.
            app.registerStore(
                PublicStoreRegisterRequest(
                    name = name.value,
                    email = email.value,
                    password = password.value,
                    addressZipCode = zip.value,
                    addressCity = city.value,
                    addressState = uf.value,
                    addressDistrict = district.value,
                    addressStreet = street.value,
                    addressNumber = number.value,
                    addressComplement = complement.value,
                    addressReference = reference.value,
                )
            )
        }
    }
    // The register state is cleared before leaving, so an old error or result is not shown the
    // next time the form opens.
    TextButton(onClick = { app.clearRegisterState(); onClose(null) }, modifier = Modifier.fillMaxWidth()) {
        Text("Voltar", color = TextSoft)
    }
}
