package com.example.fiscalstok

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Tela de login administrativo com dois estados: formulário de user/senha ou
 * progresso, mais o botão de biometria quando o celular tem biometria
 * cadastrada e já existe uma sessão salva.
 *
 * Fluxo:
 * - Sem sessão salva → formulário.
 * - Sessão salva e biometria cadastrada → pede biometria e revalida a sessão.
 * - Sessão salva sem biometria cadastrada → revalida a sessão direto.
 * - Biometria cancelada/erro → volta ao formulário.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var sessionStore: SessionStore
    private val authApi by lazy { AuthApi(AppSettingsStore(this).load().baseUrl) }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private lateinit var adminForm: View
    private lateinit var progress: View
    private lateinit var progressText: TextView
    private lateinit var adminError: TextView
    private lateinit var adminUsername: EditText
    private lateinit var adminPassword: EditText
    private lateinit var biometricButton: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tela de login fica acesa enquanto está visível.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_login)

        sessionStore = SessionStore(this)
        adminForm = findViewById(R.id.adminForm)
        progress = findViewById(R.id.loginProgress)
        progressText = findViewById(R.id.loginProgressText)
        adminError = findViewById(R.id.adminError)
        adminUsername = findViewById(R.id.adminUsername)
        adminPassword = findViewById(R.id.adminPassword)
        biometricButton = findViewById(R.id.biometricButton)

        findViewById<MaterialButton>(R.id.adminLoginButton).setOnClickListener { submitAdmin() }
        biometricButton.setOnClickListener { tryBiometricUnlock() }

        decideEntry()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun decideEntry() {
        // Formulário aparece por padrão enquanto decide; biometria é um atalho
        // para quem já entrou antes com bio cadastrada.
        showAdminForm()
        if (sessionStore.hasSession() && biometricEnrolled()) {
            biometricButton.visibility = View.VISIBLE
            tryBiometricUnlock()
        } else {
            biometricButton.visibility = View.GONE
            if (sessionStore.hasSession()) tryBiometricUnlock()
        }
    }

    private fun biometricEnrolled(): Boolean {
        val status = BiometricManager.from(this).canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK
        )
        return status == BiometricManager.BIOMETRIC_SUCCESS
    }

    private fun tryBiometricUnlock() {
        if (!sessionStore.hasSession()) {
            showAdminForm()
            return
        }
        // Sem biometria cadastrada, tenta logar direto com a sessão salva.
        if (!biometricEnrolled()) {
            refreshSavedSession()
            return
        }

        val prompt = BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    refreshSavedSession()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // Usuário cancelou ou erro → voltar para o formulário.
                    showAdminForm()
                }
            },
        )

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.app_name))
            .setSubtitle(getString(R.string.biometric_subtitle))
            .setNegativeButtonText(getString(R.string.biometric_cancel))
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_WEAK,
            )
            .build()

        prompt.authenticate(promptInfo)
    }

    /** Revalida a sessão salva em background. */
    private fun refreshSavedSession() {
        val session = sessionStore.load() ?: run {
            showAdminForm()
            return
        }
        showProgress(getString(R.string.logging_in))
        scope.launch {
            when (val result = authApi.login(session.username, session.password)) {
                is AuthResult.Success -> {
                    persist(result, session.username, session.password)
                    goToMain()
                }
                is AuthResult.Failure -> {
                    // Recusada pelo servidor, a sessão salva não vale mais: zera e volta ao
                    // formulário. Um erro de rede não diz nada dela, que fica para outra tentativa.
                    if (!result.networkError) {
                        sessionStore.clear()
                        biometricButton.visibility = View.GONE
                    }
                    showAdminForm()
                    toast(result.message)
                }
            }
        }
    }

    private fun showAdminForm() {
        hideProgress()
        adminForm.visibility = View.VISIBLE
        adminError.text = ""
    }

    private fun submitAdmin() {
        val username = adminUsername.text?.toString()?.trim().orEmpty()
        val password = adminPassword.text?.toString().orEmpty()
        if (username.isBlank() || password.isBlank()) {
            adminError.text = getString(R.string.credentials_required)
            return
        }
        showProgress(getString(R.string.logging_in))
        scope.launch {
            when (val result = authApi.login(username, password)) {
                is AuthResult.Success -> {
                    persist(result, username, password)
                    goToMain()
                }
                is AuthResult.Failure -> {
                    showAdminForm()
                    adminError.text = result.message
                }
            }
        }
    }

    private fun persist(result: AuthResult.Success, username: String, password: String) {
        sessionStore.save(
            StoredSession(
                displayName = result.displayName,
                token = result.token,
                userJson = result.userJson,
                role = result.role,
                username = username,
                password = password,
            ),
        )
    }

    private fun goToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    // ── Estados da tela
    private fun showProgress(text: String) {
        progressText.text = text
        adminForm.visibility = View.GONE
        progress.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        progress.visibility = View.GONE
    }

    private fun toast(message: String?) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }
}
