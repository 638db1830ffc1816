/*
 * Renders the sign-in screen and drives authentication through the shared view model. Remembered
 * local state picks the panel (option buttons or the email form, and sign-in or sign-up), holds
 * the typed fields and a local field error, and marks when a request is in flight. Email
 * submission and Google sign-in both set the loading flag and pass onAuthResult to the view model.
 * That callback clears the flag and, on success, navigates away. The view model's settings decide
 * whether the Google button appears and whether the legal links respond to taps.
 */
package com.example.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.R
import com.example.ui.theme.CrimsonRed
import com.example.ui.theme.DarkerSlate
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SoftGrey
import com.example.viewmodel.SnapReelsViewModel
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

/**
 * Sign-in options (Google when the settings allow it, or email), then the email form that
 * switches between signing in and signing up. Success goes to "home" and drops "login".
 */
@Composable
fun LoginScreen(navController: NavController, viewModel: SnapReelsViewModel) {
    val context = LocalContext.current
    // appSettings and authError are view model flows, so a change to either recomposes the screen.
    // Both are read further down alongside the local state.
    val appSettings by viewModel.appSettings.collectAsState()
    val authError by viewModel.authError.collectAsState()

    // Starts on the option buttons. showEmailForm and isSignUp together choose which fields and
    // buttons are drawn below.
    var showEmailForm by remember { mutableStateOf(false) }
    var isSignUp by remember { mutableStateOf(false) }
    // Uses remember, not rememberSaveable, so the typed values survive recomposition but not a
    // configuration change.
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    // A field error found here, shown before the view model's authError
    var formError by remember { mutableStateOf<String?>(null) }
    // While true, the spinner replaces every button, so a second request cannot be started until
    // onAuthResult or the Google failure branch clears it.
    var isLoading by remember { mutableStateOf(false) }

    // Passed as the completion callback to every view model auth call. It always clears the
    // loading flag, and it only navigates when the result is true. On failure the screen stays
    // put, and any message has to come through authError.
    val onAuthResult: (Boolean) -> Unit = { success ->
        isLoading = false
        if (success) {
            // Popping up to and including "login" removes this screen from the back stack, so
            // pressing back from home leaves the app instead of returning here.
            navController.navigate("home") { popUpTo("login") { inclusive = true } }
        }
    }

    // Checks run top to bottom, and the first match wins. Example: sign-up with every field filled
    // and password "abc12" passes the first two checks and stops at the length rule (5 < 6). Only
    // when formError ends up null does it set loading and call the view model.
    fun submitEmail() {
        formError = when {
            // In sign-up a blank name or confirmation is caught here, before the email/password
            // check, so sign-up shows this message rather than the narrower one.
            isSignUp && (name.isBlank() || email.isBlank() || password.isBlank() || confirmPassword.isBlank()) ->
                context.getString(R.string.err_all_fields_required)
            // In sign-in mode name and confirmPassword are ignored, so only these two fields are
            // required.
            email.isBlank() || password.isBlank() -> context.getString(R.string.err_email_password_required)
            // The length and match rules apply only to sign-up. Sign-in sends any non-blank
            // password as typed.
            isSignUp && password.length < 6 -> context.getString(R.string.err_password_length)
            isSignUp && password != confirmPassword -> "Passwords do not match"
            else -> null
        }
        if (formError != null) return
        isLoading = true
        if (isSignUp) {
            // Email and name are trimmed before sending, but the password is sent untouched, so
            // leading or trailing spaces stay part of it.
            viewModel.registerWithEmail(email.trim(), password, name.trim(), onAuthResult)
        } else {
            viewModel.loginWithEmail(email.trim(), password, onAuthResult)
        }
    }

    // Clears any earlier field error and shows the spinner before the request, so the listener
    // below is the only place that ends the loading state on failure.
    fun signInWithGoogle() {
        formError = null
        isLoading = true
        // Requesting an ID token for the web client id makes the returned account carry the token
        // the view model needs. Without it, idToken would be null.
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(context.getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        // Only a silent sign-in is tried. The result arrives in the completion listener, which
        // updates the Compose state when it runs.
        GoogleSignIn.getClient(context, options).silentSignIn().addOnCompleteListener { task ->
            val account = if (task.isSuccessful) task.result else null
            if (account != null) {
                // On success, loading is left on; onAuthResult clears it once the view model
                // finishes.
                viewModel.signInWithGoogle(account.idToken ?: "", account.email, onAuthResult)
            } else {
                isLoading = false
                // If the task failed with no exception, this sets formError to null, so the error
                // line falls back to authError, or shows nothing.
                formError = task.exception?.localizedMessage
            }
        }
    }

    // verticalScroll comes before padding, so the padding scrolls with the content and the centred
    // layout can still scroll on short screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DarkerSlate)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Image(painterResource(R.drawable.app_logo), contentDescription = null, modifier = Modifier.size(80.dp))
        Spacer(Modifier.height(12.dp))
        Text(stringResource(R.string.app_name), color = PureWhite, fontSize = 26.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(32.dp))

        if (showEmailForm) {
            // The name and confirm fields exist only in sign-up mode. Their values stay in state
            // when hidden and come back when the user toggles again.
            if (isSignUp) {
                LoginField(name, { name = it }, R.string.name, R.string.name_placeholder)
            }
            LoginField(email, { email = it }, R.string.email, R.string.email_placeholder, KeyboardType.Email)
            LoginField(password, { password = it }, R.string.password, R.string.password_placeholder, KeyboardType.Password)
            if (isSignUp) {
                LoginField(confirmPassword, { confirmPassword = it }, R.string.confirm_password, R.string.password_placeholder, KeyboardType.Password)
            }
        }

        (formError ?: authError)?.let {
            // Shown for both panels, so an authError from a failed Google attempt still appears on
            // the option buttons.
            Text(it, color = CrimsonRed, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(vertical = 8.dp))
        }

        if (isLoading) {
            CircularProgressIndicator(color = CrimsonRed)
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.securing_session), color = SoftGrey, fontSize = 13.sp)
        } else if (showEmailForm) {
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = { submitEmail() },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = CrimsonRed)
            ) {
                Text(stringResource(if (isSignUp) R.string.signup else R.string.login), color = PureWhite, fontWeight = FontWeight.Bold)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(if (isSignUp) R.string.already_have_account else R.string.dont_have_account), color = SoftGrey, fontSize = 13.sp)
                // Switching mode clears only the local field error. An authError from the view
                // model keeps showing.
                TextButton(onClick = { isSignUp = !isSignUp; formError = null }) {
                    Text(stringResource(if (isSignUp) R.string.login else R.string.signup), color = CrimsonRed, fontWeight = FontWeight.Bold)
                }
            }
            // Going back hides the form without clearing the typed fields.
            TextButton(onClick = { showEmailForm = false; formError = null }) {
                Text(stringResource(R.string.back_to_options), color = SoftGrey)
            }
        } else {
            // With Google disabled in the settings, both the Google button and the "or" divider
            // are left out, and only the email button remains.
            if (appSettings.googleLoginEnabled) {
                OutlinedButton(
                    onClick = { signInWithGoogle() },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Image(painterResource(R.drawable.ic_google), contentDescription = null, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(10.dp))
                    Text(stringResource(R.string.google_sign_in), color = PureWhite, fontWeight = FontWeight.Bold)
                }
                Text(stringResource(R.string.or), color = SoftGrey, modifier = Modifier.padding(vertical = 12.dp))
            }
            Button(
                onClick = { showEmailForm = true },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = CrimsonRed)
            ) {
                Text(stringResource(R.string.continue_email), color = PureWhite, fontWeight = FontWeight.Bold)
            }
        }

        // Terms and privacy links from the settings; a link without an address is plain text
        Spacer(Modifier.height(24.dp))
        Text(stringResource(R.string.by_continuing_agree), color = SoftGrey, fontSize = 12.sp)
        Row {
            LegalLink(R.string.terms_of_service, appSettings.termsOfServiceUrl)
            Text(" " + stringResource(R.string.and_conjunction) + " ", color = SoftGrey, fontSize = 12.sp)
            LegalLink(R.string.privacy_policy, appSettings.privacyPolicyUrl)
        }
    }
}

/**
 * Shared text field for the form. Every field is single-line and full width, and the keyboard type
 * also decides masking.
 */
@Composable
private fun LoginField(
    value: String,
    onValueChange: (String) -> Unit,
    label: Int,
    placeholder: Int,
    keyboardType: KeyboardType = KeyboardType.Text
) {
    // Any field created with KeyboardType.Password is masked, which covers both the password and
    // confirmation fields.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(stringResource(label)) },
        placeholder = { Text(stringResource(placeholder)) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = if (keyboardType == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp)
    )
}

/**
 * Draws a bold link label. The click handler is disabled for a blank url, so startActivity runs
 * only when an address is present.
 */
@Composable
private fun LegalLink(text: Int, url: String) {
    val context = LocalContext.current
    Text(
        stringResource(text),
        color = PureWhite,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.clickable(enabled = url.isNotBlank()) {
            // Hands the address to any app that can view it, using the screen's context from
            // LocalContext.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    )
}
